// 基础值设计: a report's base values per legal person and caliber as a tree, their edits, calibers,
// the indexes that have base values, export and import.
var ssId = '$ssId', freqList = $freqList, freqs = {}, cols = [], page = document.getElementById('page');
freqList.forEach(function (f) { freqs[f.key] = f.value; });
$onlineLogWindow
function u(path, op, p) {
	return path + '?f=*.R0101.' + op + '&ssId=' + encodeURIComponent(ssId) + Object.keys(p || {}).map(function (k) {
		return '&' + k + '=' + encodeURIComponent(p[k]);
	}).join('');
}
function get(path, op, p) { return fetch(u(path, op, p)).then(function (r) { return r.json(); }); }
page.innerHTML = '<h3>基础值设计 ' + ssId + '</h3><form id="bvSel">报表 <select name="reportId"></select> 法人 <select name="legalPerson"></select>'
	+ ' 口径 <select name="caliber"><option value="">全部</option></select> <button>查询</button> <a id="bvExport" href="">导出Excel</a></form>'
	+ '<form id="bvImport">导入Excel <input type="file" name="filePath"> <button>导入</button> <span id="bvMsg"></span></form><ul id="bvTree"></ul>'
	+ '<form id="bvEdit">节点 <input name="id" size="28"> <select name="other3"><option value="C">基础值</option><option value="F">条件</option></select>'
	+ ' 新建 <select name="newFlag"><option>Y</option><option>N</option></select> 名称 <input name="text" size="10"> 表/字段 <input name="other1" list="bvL1">'
	+ ' 字段/值 <input name="other2" list="bvL2"> 运算/顺序 <input name="other5" size="4"> <button>保存</button></form><datalist id="bvL1"></datalist><datalist id="bvL2"></datalist>'
	+ '<form id="bvCal">指标 <input name="id" size="20"> 开始日期 <input name="startDate" size="10"> <button value="add">添加口径</button> <button value="delete">删除口径</button></form>'
	+ '<p id="bvOut"></p><table border="1" cellspacing="0"><caption>已配置基础值的指标</caption><thead><tr><th>报表</th><th>行</th><th>列</th><th>法人</th><th>基础值数</th></tr></thead><tbody id="bvIdx"></tbody></table>';
var sel = document.getElementById('bvSel'), edit = document.getElementById('bvEdit'), cal = document.getElementById('bvCal');
var out = function (res) { document.getElementById('bvOut').textContent = res.msg || JSON.stringify(res); load(); };
#foreach($lp in $legalPersons)
sel.legalPerson.add(new Option('$lp.InstIdAndName', '$lp.legalPersonCode'));
#end
sel.legalPerson.value = '$!legalPersonValue';
function options(list, id) {
	if (id == 'bvL1') cols = list;
	document.getElementById(id).innerHTML = list.map(function (o) { return '<option value="' + o.cnname + '">' + o.name + '</option>'; }).join('');
}
get('getComboxOption.ajax', 'query', { type: 'table', key: '' }).then(function (l) { options(l, 'bvL1'); });
edit.other1.onchange = function () { // a base value's table gives its columns, a filter's column its dictionary's items
	var v = this.value, c = cols.filter(function (o) { return o.cnname == v; })[0], show = function (l) { options(l, 'bvL2'); };
	if (edit.other3.value == 'C') get('getComboxOption.ajax', 'query', { type: 'column', key: v }).then(show);
	else if (c && c.dict_type) get('getComboxOption.ajax', 'query', { type: 'dict', key: c.dict_type }).then(show);
};
get('getReportList.ajax', 'query').then(function (list) {
	list.forEach(function (r) { sel.reportId.add(new Option('[' + r.reportId + ']' + r.reportName + ' ' + (freqs[r.reportFreqence] || ''), r.reportId)); });
	load();
});
function node(n) {
	var li = document.createElement('li'), a = function (t, f) { var x = document.createElement('a'); x.href = ''; x.textContent = ' [' + t + ']'; x.onclick = function () { f(); return false; }; li.appendChild(x); };
	li.textContent = n.text + (n.other3 == 'I' ? '' : ' ' + (n.other1 || '') + (n.other3 == 'C' ? '.' : ' = ') + (n.other2 || '') + ' ' + (n.other5 || ''));
	var fill = function (v) { Object.keys(v).forEach(function (k) { edit[k].value = v[k] || ''; }); };
	if (n.other3 == 'I') {
		a('加基础值', function () { fill({ id: n.id, other3: 'C', newFlag: 'Y' }); });
		a('口径', function () { cal.id.value = n.id; get('getCaliberList.ajax', 'query', { indexId: n.id, legalPerson: sel.legalPerson.value }).then(function (l) {
			sel.caliber.innerHTML = '<option value="">全部</option>' + l.map(function (c) { var v = c.START_DATE + '~' + c.END_DATE; return '<option>' + v + '</option>'; }).join('');
		}); });
	} else {
		a('编辑', function () { fill({ id: n.id, other3: n.other3, newFlag: 'N', text: n.text, other1: n.other1, other2: n.other2, other5: n.other5 }); });
		a('删除', function () { get('deleteBaseInfoFilter.ajax', 'delete', { id: n.id, infoType: n.other3 }).then(out); });
	}
	if (n.other3 == 'C') {
		a('加条件', function () { fill({ id: n.id, other3: 'F', newFlag: 'Y', text: '(条件)' }); get('getComboxOption.ajax', 'query', { type: 'column', key: n.other1 }).then(function (l) { options(l, 'bvL1'); }); });
		a('条件列表', function () { get('getFilterList.ajax', 'query', { bvInfoId: n.id }).then(function (l) {
			document.getElementById('bvOut').textContent = l.map(function (f) { return f.filterOrder + ': ' + f.fieldId + ' = ' + f.fieldValue; }).join('; ') || '无条件';
		}); });
	}
	if (n.children) { var ul = document.createElement('ul'); n.children.forEach(function (c) { ul.appendChild(node(c)); }); li.appendChild(ul); }
	return li;
}
function load() {
	var p = { reportId: sel.reportId.value, legalPerson: sel.legalPerson.value, caliber: sel.caliber.value || '2000-01-01~2099-12-31' };
	document.getElementById('bvExport').href = u('exportBvDesignToExcel.do', 'export', p);
	get('getBaseValueDesignTree.ajax', 'query', p).then(function (tree) {
		var t = document.getElementById('bvTree'); t.innerHTML = '';
		(tree || []).forEach(function (n) { t.appendChild(node(n)); });
	});
	get('getInvolveIndexList.ajax', 'query', { start: 0, limit: 50, legalPerson: p.legalPerson }).then(function (res) {
		var body = document.getElementById('bvIdx'); body.innerHTML = '';
		res.datas.forEach(function (d) { var tr = body.insertRow(); [d.REPORT_ID + ' ' + d.REPORT_NAME, d.INDEX_ROW_ID, d.INDEX_COL_ID, d.LEGAL_PERSON_CODE, d.BV_COUNT]
			.forEach(function (v) { tr.insertCell().textContent = v; }); });
	});
}
sel.onsubmit = function () { load(); return false; };
edit.onsubmit = function () {
	var p = { legalPerson: sel.legalPerson.value };
	['id', 'other3', 'newFlag', 'text', 'other1', 'other2', 'other5'].forEach(function (k) { p[k] = edit[k].value; });
	fetch(u('updateBaseInfoFilter.ajax', 'update'), { method: 'POST', body: new URLSearchParams(p) }).then(function (r) { return r.json(); }).then(out);
	return false;
};
cal.onsubmit = function (e) {
	var op = e.submitter.value;
	get(op == 'add' ? 'addBVInfoCaliber.ajax' : 'deleteBVInfoCaliber.ajax', op, { id: cal.id.value, startDate: cal.startDate.value, legalPerson: sel.legalPerson.value }).then(out);
	return false;
};
document.getElementById('bvImport').onsubmit = function () {
	var fd = new FormData(this); fd.append('reportId', sel.reportId.value); fd.append('legalPerson', sel.legalPerson.value);
	fetch(u('importReportBVDesgin.do', 'import'), { method: 'POST', body: fd }).then(function (r) { return r.json(); }).then(function (res) {
		document.getElementById('bvMsg').textContent = res.success ? '' : res.msg;
		if (res.success) onlineLogWindow(res.msg);
	});
	return false;
};
