-- metro: the tables the subway and day5 jobs read and write
create table line_daily_flow (
  id varchar
);
create table line_monthly_flow (
  id varchar, create_date timestamp, modify_date timestamp, daily_avg_flow int, in_flow int,
  line_id int, month int, out_flow int, total_flow int, year int, source_day int, date date
);
create table metro_monthly_flow (
  id varchar, create_date timestamp, modify_date timestamp, daily_avg_flow int, in_flow int,
  month int, out_flow int, total_flow int, year int, source_day int, date date
);
