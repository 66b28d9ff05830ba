-- A database of a later version: reminder with age_hr, fieldorder, no field types yet; projects web and app
CREATE TABLE person (person_id INT NOT NULL PRIMARY KEY, login VARCHAR(50) NOT NULL, password VARCHAR(50) NOT NULL,
  signature TEXT, browse_mode CHAR(1));
INSERT INTO person VALUES (1, 'ann', 'secret', NULL, NULL), (2, 'bob', '5EBE2294ECD0E0F08EAB7690D2A6EE69', NULL, NULL);
CREATE TABLE project (project_id VARCHAR(50) NOT NULL PRIMARY KEY, project_name VARCHAR(255), project_status CHAR(1),
  email VARCHAR(255), email_subject VARCHAR(255), email_body TEXT, project_desc TEXT, project_ssn INT);
INSERT INTO project (project_id) VALUES ('web'), ('app');
CREATE TABLE fieldset (project_id VARCHAR(50) NOT NULL, field_name INT NOT NULL, item VARCHAR(255) NOT NULL, item_order INT NOT NULL);
INSERT INTO fieldset VALUES ('web', 3, 'alpha', 0), ('web', 3, 'beta', 1), ('web', 5, 'red', 0),
  ('web', 7, 'TEXT_INPUTit''s', 0), ('web', 8, 'NUMBER42', 0), ('web', 9, 'USER', 0);
CREATE TABLE fieldname (project_id VARCHAR(50) NOT NULL, field_name INT NOT NULL, field_label VARCHAR(255) NOT NULL,
  denied_groups VARCHAR(255), mandatory CHAR(1), ro_groups VARCHAR(255), max_length INT);
INSERT INTO fieldname (project_id, field_name, field_label) VALUES ('web', -2, 'Synopsis'), ('web', 3, 'Phase'),
  ('web', 5, 'Color'), ('web', 6, 'Unused'), ('web', 7, 'Note'), ('web', 8, 'Size'), ('web', 9, 'Owner'),
  ('app', 3, 'Phase'), ('app', 5, 'Color');
CREATE TABLE groupcode (name VARCHAR(50) NOT NULL, group_type VARCHAR(50));
CREATE TABLE assignment (project_id VARCHAR(50) NOT NULL, assignable VARCHAR(200) NOT NULL, person_id INT NOT NULL, sort_order INT NOT NULL);
CREATE TABLE fieldorder (project_id VARCHAR(50) NOT NULL, field_order VARCHAR(255));
INSERT INTO fieldorder VALUES ('web', '-2,3,5'), ('app', '3');
CREATE TABLE reminder (project_id VARCHAR(50) NOT NULL, name VARCHAR(255) NOT NULL, age_hr INT NOT NULL, remind_ts TIMESTAMP,
  email VARCHAR(255) NOT NULL, email_subject VARCHAR(255), email_body TEXT, author VARCHAR(255), responsible VARCHAR(255),
  assignable VARCHAR(255), state VARCHAR(255), category VARCHAR(255), severity VARCHAR(255), priority VARCHAR(255));
INSERT INTO reminder (project_id, name, age_hr, email) VALUES ('web', 'stale', 3, 'ann@example.com');
CREATE TABLE web_entry (entry_id INT NOT NULL PRIMARY KEY, synopsis VARCHAR(255) NOT NULL, author VARCHAR(50), ts TIMESTAMP);
CREATE TABLE web_query (query_id INT NOT NULL PRIMARY KEY, show_columns VARCHAR(255), sort_order VARCHAR(50));
INSERT INTO web_query VALUES (1, 'entry_id', 'entry_id');
CREATE TABLE web_filter (query_id INT NOT NULL, filter_name VARCHAR(200) NOT NULL, filter_value VARCHAR(255) NOT NULL);
INSERT INTO web_filter VALUES (1, '$DETAIL(detail)', 'x'), (1, 'issue.category', 'bug');
CREATE TABLE app_entry (entry_id INT NOT NULL PRIMARY KEY, synopsis VARCHAR(255) NOT NULL, author VARCHAR(50), ts TIMESTAMP);
CREATE TABLE app_query (query_id INT NOT NULL PRIMARY KEY, show_columns VARCHAR(255), sort_order VARCHAR(50));
CREATE TABLE app_filter (query_id INT NOT NULL, filter_name VARCHAR(200) NOT NULL, filter_value VARCHAR(255) NOT NULL);
