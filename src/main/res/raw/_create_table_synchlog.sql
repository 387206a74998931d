CREATE TABLE synchlog (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, start_time INTEGER, modification_time INTEGER)
