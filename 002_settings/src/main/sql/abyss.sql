-- PostgreSQL schema of what DBExporter reads and the importers write.
-- Load it into an empty database: psql -h 127.0.0.1 -U postgres -d DB -f abyss.sql

create schema accessories;
create schema catalog;
create schema config;
create schema contractors;
create schema dbstat;
create schema factory;
create schema import57;
create schema logistics;
create schema orders;
create schema scheduling;
create schema settings;
create schema stock;

create type scheduling.stage_type as enum ('production', 'delivery', 'installation');
create type scheduling.start_type as enum ('order', 'previous_stage');
create type scheduling.day_type as enum ('calendar', 'working');

-- shared by all factories, matched by npp on import
create table catalog.telement_types (
    id bigserial primary key,
    npp int8
);

create table dbstat.timport_stats (
    fid int8,
    tmst timestamp,
    msg varchar,
    cnt int8
);

create table import57.tcounts (
    tfactory_id int8 primary key,
    adds int8 not null default 0,
    upds int8 not null default 0,
    dels int8 not null default 0
);

-- sets one factory's counters to zero, making its row when there is none
create function import57.clear_counter(bigint) returns void language sql as $$
    insert into import57.tcounts (tfactory_id, adds, upds, dels) values ($1, 0, 0, 0)
    on conflict (tfactory_id) do update set adds = 0, upds = 0, dels = 0
$$;

-- Every exported table (DBExporter.EXPORT_TABLES) has the bookkeeping columns and a unique
-- index named *slave_uniq, from which the exporter takes the H2 primary key.
do $$
declare
    t text;
begin
    foreach t in array array[
        'accessories.taccessories', 'accessories.talways', 'accessories.tapp_types',
        'accessories.tcalculated', 'accessories.tcells', 'accessories.tcells_always',
        'accessories.tcells_calculated', 'accessories.tgroups', 'accessories.tlocations',
        'accessories.tranges', 'accessories.tranges_calculated', 'accessories.ttypes',
        'catalog.taccount_numbers', 'catalog.tcalc_types', 'catalog.tcertificate_product_types',
        'catalog.tdocuments', 'catalog.tpayments', 'catalog.tproduct_types', 'catalog.tservices',
        'scheduling.tstage_properties', 'scheduling.tstage_schedules',
        'config.tcurrency_names',
        'contractors.taddresses', 'contractors.tbanks', 'contractors.tcategories',
        'contractors.tcustomers', 'contractors.tdirections', 'contractors.tdocuments',
        'contractors.tnotes', 'contractors.tsupplier_prices', 'contractors.tsuppliers',
        'factory.tscript_materials',
        'logistics.tbrigades', 'logistics.tdirection_timetables', 'logistics.tdirections',
        'logistics.tdistances', 'logistics.tmeasurers', 'logistics.tplatforms',
        'logistics.tregions', 'logistics.troutes', 'logistics.ttransport_marks',
        'logistics.ttransports',
        'orders.tdaytime_task', 'orders.tmarker_types',
        'settings.taccessories', 'settings.taccessory_connection_catalog_names',
        'settings.taccessory_connection_elements', 'settings.taccessory_connection_groups',
        'settings.taccessory_connection_types', 'settings.taccessory_groups',
        'settings.taccessory_subgroups', 'settings.tcatalog_changes', 'settings.tcatalog_elements',
        'settings.tcatalog_names', 'settings.tchanges', 'settings.tclearance_groups',
        'settings.tcorrection_groups', 'settings.tcnc', 'settings.tcnc_codes',
        'settings.tcomment_elements', 'settings.tcomment_notes', 'settings.tcomments',
        'settings.tconnections', 'settings.tconnection_elements', 'settings.tconstruct_elements',
        'settings.tconstruct_types', 'settings.tconstructs', 'settings.telements',
        'settings.tfindings', 'settings.tlimits', 'settings.tmaterials', 'settings.tparents',
        'settings.tprice_lists', 'settings.tprices', 'settings.tprocessing_cnc',
        'settings.tproperties_arc_frames', 'settings.tproperties_glazings',
        'settings.tproperties_imposts', 'settings.tproperties_layouts', 'settings.tproperties_leafs',
        'settings.tproperties_moreovers', 'settings.tproperties_rect_frames',
        'settings.tproperties_round_frames', 'settings.ttechnologies',
        'stock.talternative_articles', 'stock.tcolor_bindings', 'stock.tcolor_binding_names',
        'stock.tcolor_change_groups', 'stock.tcolor_groups', 'stock.tcolor_groups_ext',
        'stock.tcolor_names', 'stock.tcolor_standarts', 'stock.tcolors', 'stock.tconnection_groups',
        'stock.tconsist_remains', 'stock.tgroups', 'stock.tmaterial_type_groups',
        'stock.tmaterial_types', 'stock.tmaterials', 'stock.tproperties', 'stock.tscript_steps',
        'stock.tscripts', 'stock.ttask_cnc', 'stock.tcnc_macros', 'stock.ttask_finished_goods',
        'stock.ttasks', 'stock.ttechnologies', 'stock.tunits'
    ] loop
        execute format('create table %s (id bigserial primary key, tfactory_id int8 not null, '
            'slave_id int8, del bool not null default false, date_create timestamp, '
            'date_update timestamp, last_tuser_id int8)', t);
        if t <> 'scheduling.tstage_properties' then
            execute format('create unique index %I on %s (tfactory_id, slave_id) where not del',
                split_part(t, '.', 2) || '_slave_uniq', t);
        end if;
    end loop;
end
$$;

-- Keys are "on update cascade": the importer rewrites ids in H2 and the references follow.
alter table stock.tcolors
    add column outside_tcolor_id int8 references stock.tcolors on update cascade on delete set null,
    add column inside_tcolor_id int8 references stock.tcolors on update cascade on delete set null;

alter table contractors.tcustomers
    add column taddress_id int8 references contractors.taddresses on update cascade on delete set null,
    add column tdiscount_id int8;
alter table contractors.tsuppliers
    add column taddress_id int8 references contractors.taddresses on update cascade on delete set null,
    add column tdiscount_id int8;
-- a customer's or a supplier's id; the exporter and the importer handle it by hand
alter table contractors.taddresses add column tcounterparty_id int8;
alter table contractors.tdirections add column tcounterparty_id int8;
alter table contractors.tsupplier_prices add column tsupplier_id int8;

-- the id of a settings.telements or a settings.tcatalog_names row
alter table settings.tparents add column parent_id int8;
alter table settings.telements
    add column telement_type_id int8 references catalog.telement_types on update cascade;
alter table settings.tcnc add column "interval" int8;
alter table settings.tprocessing_cnc add column code varchar;
alter table settings.tproperties_leafs add column is_outside_opening bool;

-- supplier ids, constrained only in the H2 dump
alter table stock.tproperties
    add column blank_tsupplier_id int8,
    add column incoming_trecipient_id int8,
    add column outgo_trecipient_id int8,
    add column outgo_trecycler_id int8,
    add column outgo_tsupplier_id int8,
    add column write_off_trecipient_id int8,
    add column write_off_tsupplier_id int8,
    add column code_1c varchar,
    add column weight float8;
alter table stock.tmaterials
    add column price_rub float8,
    add column cost1 float8,
    add column cost2 float8,
    add column cost2$ float8,
    add column cost3 float8,
    add column cost3$ float8,
    add column k2 float8,
    add column bl_k2 float8,
    add column k3 float8,
    add column debit_norm float8;
alter table stock.ttask_cnc add column cnc_code varchar;

alter table accessories.talways add column trecipient_id int8;
alter table accessories.tcalculated add column trecipient_id int8;
alter table accessories.tcells_always add column trecipient_id int8;
alter table accessories.tcells_calculated add column trecipient_id int8;
alter table accessories.tgroups add column trecipient_id int8;
alter table accessories.tranges_calculated add column trecipient_id int8;

alter table logistics.tplatforms add column height float8;

alter table scheduling.tstage_schedules
    add column npp int8,
    add column name varchar;
alter table scheduling.tstage_properties
    add column taccount_number_id int8 not null
        references catalog.taccount_numbers on delete cascade on update cascade,
    add column stage scheduling.stage_type not null,
    add column start_type scheduling.start_type,
    add column monday bool,
    add column tuesday bool,
    add column wednesday bool,
    add column thursday bool,
    add column friday bool,
    add column saturday bool,
    add column sunday bool,
    add column day_type scheduling.day_type,
    add column day_count int8,
    add column product_count int8,
    add column next_stage scheduling.stage_type,
    add column tstage_schedule_id int8
        references scheduling.tstage_schedules on delete set null on update cascade;
create unique index tstage_properties_slave_uniq
    on scheduling.tstage_properties (tfactory_id, taccount_number_id, stage) where not del;

alter table logistics.tdirection_timetables
    add column tstage_schedule_id int8 constraint tdirection_timetables_fk
        references scheduling.tstage_schedules on delete set null on update cascade;
