-- bus_platform: the tables the bus jobs write
create table bus_daily_flow (
  id varchar, create_date timestamp, modify_date timestamp,
  date date, day int, flow int, month int, year int
);
create table company_daily_flow (
  id varchar, create_date timestamp, modify_date timestamp, company_id varchar, company_name varchar,
  date date, day int, flow int, month int, year int
);
create table bus_monthly_flow (
  id varchar, create_date timestamp, modify_date timestamp, avg_flow int,
  date date, month int, total_flow int, year int, source_day int
);
create table company_monthly_flow (
  id varchar, create_date timestamp, modify_date timestamp, avg_flow int, company_id varchar, company_name varchar,
  date date, month int, total_flow int, year int, source_day int
);
