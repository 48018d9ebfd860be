CREATE TABLE definitions (_id INTEGER PRIMARY KEY, chinese TEXT, english TEXT, starred NUMERIC DEFAULT 0, type NUMERIC, date_created NUMERIC, date_modified NUMERIC);
CREATE TABLE notes (_id INTEGER PRIMARY KEY, definitions_id NUMERIC UNIQUE, note TEXT);
CREATE TABLE categories (_id INTEGER PRIMARY KEY, definitions_id NUMERIC, uri TEXT);
CREATE TABLE images (_id INTEGER PRIMARY KEY, definitions_id NUMERIC, uri TEXT);
CREATE TABLE quiz (_id INTEGER PRIMARY KEY, definitions_id NUMERIC, question_type NUMERIC, answer_type NUMERIC, first_test_date NUMERIC, prev_test_date NUMERIC, due_date NUMERIC, interval NUMERIC, easiness_factor NUMERIC, test_count NUMERIC, correct_count NUMERIC, consecutive_count NUMERIC);
CREATE UNIQUE INDEX question_type ON quiz (definitions_id, question_type, answer_type);
