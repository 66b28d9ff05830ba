-- A database from before the fieldset table: projects web and app
CREATE TABLE person (person_id INT NOT NULL PRIMARY KEY, login VARCHAR(50) NOT NULL, password VARCHAR(50) NOT NULL);
INSERT INTO person VALUES (1, 'ann', 'secret'), (2, 'bob', 'pa''ss');
CREATE TABLE project (project_id VARCHAR(50) NOT NULL PRIMARY KEY,
  project_version VARCHAR(255), project_version2 VARCHAR(255), environment VARCHAR(255), environment2 VARCHAR(255),
  others VARCHAR(255), issue_type VARCHAR(255), severity VARCHAR(255), priority VARCHAR(255), state VARCHAR(255));
INSERT INTO project VALUES ('web', '1.0, 2.0', 'beta', 'linux,,mac', NULL, 'ui', 'bug,feature', 'low,high', 'p1', 'open,closed'),
  ('app', 'v1, C:\\temp, Win\\', NULL, NULL, NULL, NULL, 'bug', 'low', 'p2', 'new');
CREATE TABLE assignment (project_id VARCHAR(50) NOT NULL, project_area VARCHAR(200) NOT NULL, person_id INT NOT NULL, area_order INT NOT NULL);
INSERT INTO assignment VALUES ('web', 'ui', 1, 0), ('app', 'core', 2, 0);
CREATE TABLE SEQUENCE (SEQ_NAME VARCHAR(50) NOT NULL, SEQ_COUNT INT);
INSERT INTO SEQUENCE VALUES ('web_issue_seq', 2), ('app_issue_seq', 1);
CREATE TABLE web_issue (issue_id INT NOT NULL PRIMARY KEY, synopsis VARCHAR(255) NOT NULL, project_area VARCHAR(200) NOT NULL,
  project_version VARCHAR(255), project_version2 VARCHAR(255), environment VARCHAR(255), environment2 VARCHAR(255), others VARCHAR(255));
INSERT INTO web_issue VALUES (1, 'Crash on save', 'ui', '1.0', 'beta', 'linux', NULL, 'ui'), (2, 'Slow', 'ui', '2.0', NULL, 'mac', NULL, NULL);
CREATE TABLE web_trail (trail_id INT NOT NULL PRIMARY KEY, issue_id INT NOT NULL, issue_type VARCHAR(50), severity VARCHAR(50),
  priority VARCHAR(50), state VARCHAR(50) NOT NULL, author VARCHAR(50) NOT NULL, responsible VARCHAR(50),
  issue_description TEXT NOT NULL, ts TIMESTAMP NOT NULL, cc_mail VARCHAR(255));
CREATE INDEX web1 ON web_trail (issue_id, ts);
INSERT INTO web_trail VALUES (10, 1, 'bug', 'high', 'p1', 'open', 'ann', 'bob', 'It crashes', '2003-04-05 06:07:08', NULL),
  (11, 1, 'bug', 'high', 'p1', 'closed', 'bob', 'bob', 'Fixed', '2003-05-01 00:00:00', NULL),
  (12, 2, 'bug', 'low', 'p1', 'open', 'dom\\ann', NULL, 'Too slow', '2003-06-01 12:00:00', NULL);
CREATE TABLE web_file (trail_id INT NOT NULL, filename VARCHAR(255) NOT NULL, CONSTRAINT web2 PRIMARY KEY (trail_id));
CREATE TABLE web_query (query_id INT NOT NULL PRIMARY KEY, show_columns VARCHAR(255));
INSERT INTO web_query VALUES (1, 'issue_id,project_area,issue_type');
CREATE TABLE web_filter (query_id INT NOT NULL, filter_name VARCHAR(200) NOT NULL, filter_value VARCHAR(255) NOT NULL);
INSERT INTO web_filter VALUES (1, 'trail0.issue_type', 'bug'), (1, '$DETAIL(issue_description)', 'crash');
CREATE TABLE app_issue (issue_id INT NOT NULL PRIMARY KEY, synopsis VARCHAR(255) NOT NULL, project_area VARCHAR(200) NOT NULL,
  project_version VARCHAR(255), project_version2 VARCHAR(255), environment VARCHAR(255), environment2 VARCHAR(255), others VARCHAR(255));
INSERT INTO app_issue VALUES (1, 'Login fails', 'core', 'v1', NULL, NULL, NULL, NULL);
CREATE TABLE app_trail (trail_id INT NOT NULL PRIMARY KEY, issue_id INT NOT NULL, issue_type VARCHAR(50), severity VARCHAR(50),
  priority VARCHAR(50), state VARCHAR(50) NOT NULL, author VARCHAR(50) NOT NULL, responsible VARCHAR(50),
  issue_description TEXT NOT NULL, ts TIMESTAMP NOT NULL, cc_mail VARCHAR(255));
CREATE INDEX app1 ON app_trail (issue_id, ts);
INSERT INTO app_trail VALUES (20, 1, 'bug', 'low', 'p2', 'new', 'bob', NULL, 'Cannot log in', '2004-01-02 03:04:05', NULL);
CREATE TABLE app_file (trail_id INT NOT NULL, filename VARCHAR(255) NOT NULL, CONSTRAINT app2 PRIMARY KEY (trail_id));
CREATE TABLE app_query (query_id INT NOT NULL PRIMARY KEY, show_columns VARCHAR(255));
CREATE TABLE app_filter (query_id INT NOT NULL, filter_name VARCHAR(200) NOT NULL, filter_value VARCHAR(255) NOT NULL);
