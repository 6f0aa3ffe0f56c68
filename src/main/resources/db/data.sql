-- What a new user needs; INSERT IGNORE keeps whatever is there.
INSERT IGNORE INTO jes_subsystem (SS_ID, SS_NAME) VALUES ('JRTJ', '金融统计');
INSERT IGNORE INTO jes_inst (INST_ID, INST_NAME, PARENT_INST_ID, LEGAL_PERSON_FLAG) VALUES ('100000', '总行', '', 'Y');
