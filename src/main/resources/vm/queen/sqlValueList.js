// SQL取值: the SQL IDs (getSqlValueList) with a filter, an editor, their columns and the other sqlValue endpoints.
var F = 'f=*.R0120.sqlValue', page = document.getElementById('page');
var fields = [#foreach($f in $sqlValueFields)'$f', #end];
var colFields = [#foreach($f in $sqlIdColFields)'$f', #end];
var subjectMap = {#foreach($e in $sqlSubjectMap.entrySet())'$e.key': '$!e.value', #end};
var subjectOptions = '<option></option>'#foreach($s in $sqlSubject) + '<option value="$s.key">$!s.value</option>'#end;
$onlineLogWindow
$maintainSubject
function esc(v) { return v == null ? '' : String(v).replace(/&/g, '&amp;').replace(/</g, '&lt;'); }
function add(html) { var d = document.createElement('div'); d.innerHTML = html; page.appendChild(d); return d; }
function json(r) { return r.json(); }
function call(url, body) {
	return fetch(url + (url.indexOf('?') < 0 ? '?' : '&') + F, {method: 'POST', body: body}).then(json)
		.then(function (r) { out.textContent = url + ': ' + JSON.stringify(r, null, 1); return r; });
}
function grid(box, cols, rows, links) {
	box.innerHTML = '<table border="1"><tr>' + cols.map(function (c) { return '<th>' + c + '</th>'; }).join('') + '<th></th></tr>'
		+ rows.map(function (row, i) { return '<tr>' + cols.map(function (c) { return '<td>' + esc(row[c]) + '</td>'; }).join('') + '<td>'
			+ links.map(function (l, j) { return '<a href="" data-i="' + i + '" data-j="' + j + '">' + l[0] + '</a>'; }).join(' ') + '</td></tr>'; }).join('') + '</table>';
	box.querySelectorAll('a').forEach(function (a) { a.onclick = function () { links[a.dataset.j][1](rows[a.dataset.i]); return false; }; });
}
function fill(form, names, row) { names.forEach(function (f) { if (form.elements[f]) form.elements[f].value = row[f] == null ? '' : row[f]; }); }

var filter = add('<form>SQL编号 <input name="f.SQL_ID:like"> 简称 <input name="f.SQL_SHORT_NAME:like"> 主题 <select name="f.SQL_SUBJECT:eq">'
	+ subjectOptions + '</select> 起始 <input name="start" value="0" size="3"> <button>查询</button> <button type="button">导出XML</button></form>').firstChild;
var tree = add('主题: '), total = add(''), list = add('');
function load() {
	var p = new URLSearchParams(new FormData(filter));
	p.set('limit', 20); p.set('displayTotal', '$displayTotal');
	fetch('getSqlValueList.ajax?' + F + '&' + p).then(json).then(function (r) {
		total.textContent = r.total == null ? '' : '共 ' + r.total + ' 条';
		grid(list, fields.filter(function (f) { return f != 'sqlBody'; }), r.data, [['编辑', function (row) { fill(editor, fields, row); editor.elements.method.value = 'update'; }],
			['列', showCols], ['删除', function (row) { if (confirm('删除 ' + row.sqlId + '?')) call('deleteSqlValueByPk.ajax?sqlId=' + encodeURIComponent(row.sqlId)).then(load); }]]);
	});
}
filter.onsubmit = function () { load(); return false; };
filter.querySelector('button[type=button]').onclick = function () { location.href = 'exportSqlValueExcel.ajax?' + F + '&' + new URLSearchParams(new FormData(filter)); };
fetch('getAllSqlIdCaliber.ajax?' + F).then(json).then(function (nodes) {
	nodes.forEach(function (n) {
		var a = document.createElement('a'); a.href = ''; a.textContent = subjectMap[n.id] || n.text || '(无)';
		a.onclick = function () { filter.elements['f.SQL_SUBJECT:eq'].value = n.id || ''; load(); return false; };
		tree.append(a, ' ');
	});
});

var editor = add('<form>' + fields.map(function (f) {
	return f == 'sqlBody' ? '' : f == 'sqlBodyStr' ? '<br>' + f + ' <textarea name="' + f + '" rows="3" cols="80"></textarea>'
		: f == 'sqlSubject' ? f + ' <select name="' + f + '">' + subjectOptions + '</select> ' : f + ' <input name="' + f + '"> ';
}).join('') + '<br>args <input name="args"> method <select name="method"><option>add</option><option>update</option></select>'
	+ ' <button data-u="saveOrUpdateSqlValue">保存</button> <button data-u="testSqlValue">测试</button> <button data-u="previewSqlValue">预览</button></form>').firstChild;
editor.querySelectorAll('button').forEach(function (b) {
	b.onclick = function () { call(b.dataset.u + '.ajax', new URLSearchParams(new FormData(editor))).then(load); return false; };
});
var out = add('<pre></pre>').firstChild;

var colList = add(''), colForm = add('<form>' + colFields.map(function (f) { return f + ' <input name="' + f + '"> '; }).join('') + '<button>保存列</button></form>').firstChild;
singleDictionaryEdit(colForm.elements.sqlDictInfo);
colForm.onsubmit = function () { call('updateSqlIdCol.ajax', new URLSearchParams(new FormData(colForm))); return false; };
function showCols(row) {
	fetch('getSqlIdColList.ajax?' + F + '&sqlId=' + encodeURIComponent(row.sqlId)).then(json).then(function (r) {
		grid(colList, colFields, r.data, [['编辑', function (c) { fill(colForm, colFields, c); }]]);
	});
}

var sub = add('<form>SQL编号 <input name="sqlId"> 关联SQL编号(逗号分隔) <input name="subSqlIds"> <button>关联</button> <button type="button">取消关联</button></form>').firstChild;
sub.onsubmit = function () { call('setSubSqlDetail.ajax', new URLSearchParams(new FormData(sub))).then(load); return false; };
sub.querySelector('button[type=button]').onclick = function () {
	call('cancelSubSqlDetail.ajax', new URLSearchParams({sqlId: sub.elements.sqlId.value, subSqlId: sub.elements.subSqlIds.value})).then(load);
};
var fast = add('<form>完整SELECT <textarea name="sqlDetail" rows="2" cols="80"></textarea> <button>快速添加</button></form>').firstChild;
fast.onsubmit = function () {
	call('fastAddSqlId.ajax', new URLSearchParams(new FormData(fast))).then(function (r) {
		if (r.success) { editor.elements.sqlSelectDetail.value = r.result.selectDetail; editor.elements.sqlBodyStr.value = r.result.sqlBody; editor.elements.method.value = 'add'; }
	});
	return false;
};
var imp = add('<form>导入XML <input type="file" name="file"> <button>导入</button></form>').firstChild;
imp.onsubmit = function () { call('importSqlValueExcel.ajax', new FormData(imp)).then(load); return false; };
var trace = add('<form method="post" target="traceDownload" action="refreshDetailDataTrace.ajax?' + F + '"><input type="hidden" name="downloadByFormThreadId">'
	+ '<button>刷新明细追溯</button></form><iframe name="traceDownload" style="display:none"></iframe>').firstChild;
trace.onsubmit = function () { trace.elements.downloadByFormThreadId.value = 'trace' + Date.now(); onlineLogWindow(trace.elements.downloadByFormThreadId.value); };
load();
