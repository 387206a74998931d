ALTER TABLE backgrounds ADD COLUMN modification_time INTEGER
