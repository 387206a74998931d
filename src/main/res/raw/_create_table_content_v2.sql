CREATE TABLE content (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_id INTEGER, type INTEGER, data TEXT, time INTEGER, modification_time INTEGER, uuid TEXT, removed INTEGER, row_id INTEGER, md5 TEXT)
