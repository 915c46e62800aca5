-- police_traffic: the device tables that hhh and sensordoor_idcard_lzw read
create table deviceinfo (
  gb_code varchar, station_name varchar
);
create table basic_device_info (
  gb_code varchar, station_name varchar
);
