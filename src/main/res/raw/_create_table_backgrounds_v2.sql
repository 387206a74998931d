CREATE TABLE backgrounds (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, predefined INTEGER, modification_time INTEGER, uuid TEXT, removed INTEGER, row_id INTEGER)
