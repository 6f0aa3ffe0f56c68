-- What a new user needs; INSERT IGNORE keeps whatever is there.
INSERT IGNORE INTO jes_subsystem (SS_ID, SS_NAME) VALUES ('JRTJ', '金融统计');
INSERT IGNORE INTO jes_inst (INST_ID, INST_NAME, PARENT_INST_ID, LEGAL_PERSON_FLAG) VALUES ('100000', '总行', '', 'Y');
-- The seven operates: id, name, simple name, groups (max, start), system flag, test on save.
INSERT IGNORE INTO beehive_operate (OPER_ID, OPER_NAME, SIMPLE_NAME, MAX_GROUP, START_GROUP, SYSTEM_FLAG, SAVE_VERIFY) VALUES
	('calc', '计算', '计', '9', '1', 'Y', 'Y'),
	('verify', '校验', '校', '9', '1', 'Y', 'Y'),
	('warning', '预警', '警', '9', '1', 'Y', 'Y'),
	('abnormity', '异常', '异', '9', '1', 'Y', 'Y'),
	('init', '初始化', '初', '9', '1', 'Y', 'N'),
	('total', '汇总', '汇', '9', '1', 'Y', 'N'),
	('trace', '明细追溯', '溯', '9', '1', 'Y', 'N');
INSERT IGNORE INTO jes_dev_info (INFO_TYPE, INFO_KEY, INFO_VALUE) VALUES
	('MVEL_OPERATE_TYPE', 'calc', '计算'),
	('MVEL_OPERATE_TYPE', 'verify', '校验'),
	('MVEL_OPERATE_TYPE', 'warning', '预警'),
	('MVEL_OPERATE_TYPE', 'abnormity', '异常'),
	('MVEL_OPERATE_TYPE', 'init', '初始化'),
	('MVEL_OPERATE_TYPE', 'total', '汇总'),
	('MVEL_OPERATE_TYPE', 'trace', '明细追溯');
-- The login's department (jes.properties LOGIN_DEPART_ID).
INSERT IGNORE INTO jes_depart (DEPT_ID, DEPT_NAME) VALUES ('D01', '统计部');
