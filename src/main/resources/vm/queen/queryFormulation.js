// 公式查询: the formulas of the subsystem's reports, filtered and paged; export and import.
var ssId = '$ssId', q = '?f=*.R1104.queryFormulation&ssId=' + encodeURIComponent(ssId);
var page = document.getElementById('page'), start = 0, limit = 20, count = 0;
page.innerHTML = '<h3>公式查询 <span id="qfSs"></span></h3>'
	+ '<form id="qfFilter">报表 <input name="reportId" size="10"> 行 <input name="rowId" size="6">'
	+ ' 列 <input name="colId" size="6"> 类型 <select name="calcType"><option value="">全部</option></select>'
	+ ' 内容 <input name="content" size="16"> <button>查询</button></form>'
	+ '<table border="1" cellspacing="0"><thead><tr><th>报表</th><th>口径</th><th>行</th><th>列</th><th>类型</th>'
	+ '<th>组</th><th>启用</th><th>系统</th><th>内容</th><th>说明</th></tr></thead><tbody id="qfRows"></tbody></table>'
	+ '<p><button id="qfPrev">上一页</button> <span id="qfInfo"></span> <button id="qfNext">下一页</button></p>'
	+ '<p><a id="qfExport">导出Excel</a></p>'
	+ '<form id="qfImport">导入Excel <input type="file" name="formula"> <button>导入</button> <span id="qfMsg"></span></form>';
document.getElementById('qfSs').textContent = ssId;
document.getElementById('qfExport').href = 'exportExcel.do' + q;
var filter = document.getElementById('qfFilter'), types = {};

fetch('getFormulaType.ajax' + q).then(function (r) { return r.json(); }).then(function (list) {
	list.forEach(function (t) {
		types[t.INFO_KEY] = t.INFO_VALUE;
		filter.calcType.add(new Option(t.INFO_VALUE, t.INFO_KEY));
	});
	load();
});

function load() {
	var url = 'queryFormula.ajax' + q + '&start=' + start + '&limit=' + limit;
	['reportId', 'rowId', 'colId', 'calcType', 'content'].forEach(function (n) {
		url += '&' + n + '=' + encodeURIComponent(filter[n].value);
	});
	fetch(url).then(function (r) { return r.json(); }).then(function (res) {
		var body = document.getElementById('qfRows');
		count = res.count;
		body.innerHTML = '';
		res.listQueryFormula.forEach(function (f) {
			var tr = body.insertRow();
			[f.reportId + ' ' + (f.reportName || ''), f.caliberId, f.rowId, f.colId, types[f.calcType] || f.calcType,
				f.groupId, f.enabled, f.systemFlag, f.content, f.contentDesc].forEach(function (v) {
				tr.insertCell().textContent = v == null ? '' : v;
			});
		});
		document.getElementById('qfInfo').textContent = (count ? start + 1 : 0) + '-'
			+ Math.min(start + limit, count) + ' / ' + count;
	});
}

filter.onsubmit = function () { start = 0; load(); return false; };
document.getElementById('qfPrev').onclick = function () { if (start > 0) { start -= limit; load(); } };
document.getElementById('qfNext').onclick = function () { if (start + limit < count) { start += limit; load(); } };
document.getElementById('qfImport').onsubmit = function () {
	fetch('importExcel.do' + q, { method: 'POST', body: new FormData(this) })
		.then(function (r) { return r.json(); }).then(function (res) {
			document.getElementById('qfMsg').textContent = res ? res.msg : '未选择文件';
			load();
		});
	return false;
};
