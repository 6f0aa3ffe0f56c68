// 报表设计: the subsystem's reports (paged, filtered), their batch edits, and the ways to add reports.
var ssId = '$ssId', freqs = $freqList, endDates = $endDateList, on = function (v) { return v == 'true'; };
var page = document.getElementById('page'), start = 0, limit = 20, total = 0, names = {};
freqs.forEach(function (f) { names[f.key] = f.value; });
page.innerHTML = '<h3>报表设计 ' + ssId + '</h3><form id="rdlFilter">编号 <input name="f.REPORT_ID:like" size="8"> 名称 <input name="f.REPORT_NAME:like" size="10">'
	+ ' 频度 <select name="f.REPORT_FREQENCE"><option value="">全部</option></select> 口径截止 <select name="endDate"><option value="">全部</option></select> <button>查询</button></form>'
	+ '<table border="1" cellspacing="0"><thead><tr><th></th><th>编号</th><th>名称</th><th>频度</th><th>精度</th><th>单位</th><th>基础报表</th><th></th></tr></thead><tbody id="rdlRows"></tbody></table>'
	+ '<p><button id="rdlPrev">上一页</button> <span id="rdlInfo"></span> <button id="rdlNext">下一页</button></p>'
	+ '<form id="rdlBatch">选中报表: 精度 <input name="precisionNum" size="2"> 单位 <select name="baseUnit"><option value="">不改</option><option>1</option><option>4</option><option>8</option></select> <button>批量修改</button></form>'
	+ '<p id="rdlJobs">选中报表: <a href="" data-job="batchReportRelease.ajax?f=*.R0101.batchRelease">批量发布</a>'
	+ ' <a href="" data-job="batchCreateFmlDesc.ajax?f=*.R0101.batchCreateFmlDesc">生成公式说明</a> <a href="" id="rdlFmlOut">导出公式</a></p>'
	+ '<form id="rdlFmlIn">导入公式 <select name="flag"><option value="Y">标准化</option><option value="N">非标准化</option></select>'
	+ ' <input type="file" name="file"> <button>导入</button></form>'
	+ '<p id="rdlMore"></p><div id="rdlWins"></div>';
var filter = document.getElementById('rdlFilter');
freqs.forEach(function (f) { filter['f.REPORT_FREQENCE'].add(new Option(f.value, f.key)); });
endDates.forEach(function (d) { filter.endDate.add(new Option(d, d)); });
function checked() { return Array.prototype.map.call(document.querySelectorAll('#rdlRows input:checked'), function (c) { return c.value; }).join(','); }
function load() {
	var q = new URLSearchParams(new FormData(filter));
	fetch('getReportDesignList.ajax?f=*.R0101.query&ssId=' + encodeURIComponent(ssId) + '&start=' + start + '&limit=' + limit + '&' + q)
		.then(function (r) { return r.json(); }).then(function (res) {
			var body = document.getElementById('rdlRows');
			total = res.total;
			body.innerHTML = '';
			res.datas.forEach(function (r) {
				var tr = body.insertRow();
				tr.insertCell().innerHTML = '<input type="checkbox" value="' + r.reportId + '">';
				[r.reportId, r.reportName, names[r.reportFreqence] || r.reportFreqence, r.precisionNum, r.baseUnit, r.baseReport].forEach(function (v) {
					tr.insertCell().textContent = v == null ? '' : v;
				});
				var td = tr.insertCell();
				td.innerHTML = '<a href="">设计</a> <a href="">删除</a>';
				td.children[0].onclick = function () {
					fetch('reportDesign.do?f=*.R0101.design&ssId=' + encodeURIComponent(ssId) + '&reportId=' + encodeURIComponent(r.reportId))
						.then(function (x) { return x.text(); }).then(function (js) { page.innerHTML = js ? '' : '该报表没有口径'; new Function(js)(); });
					return false;
				};
				td.children[1].onclick = function () {
					var mess = prompt('删除报表 ' + r.reportId + ' 及其全部口径、行列、单元格和公式。删除原因:');
					if (mess != null) post('deleteReport.ajax?f=*.R0101.delete', { reportId: r.reportId, deleteMess: mess });
					return false;
				};
			});
			document.getElementById('rdlInfo').textContent = (total ? start + 1 : 0) + '-' + Math.min(start + limit, total) + ('$displayTotal' == 'Y' ? ' / ' + total : '');
		});
}
function post(url, data) {
	fetch(url, { method: 'POST', body: new URLSearchParams(data) }).then(function (r) { return r.json(); })
		.then(function (res) { alert(res.msg || (res.success ? '成功' : '失败')); load(); });
}
filter.onsubmit = function () { start = 0; load(); return false; };
document.getElementById('rdlPrev').onclick = function () { if (start > 0) { start -= limit; load(); } };
document.getElementById('rdlNext').onclick = function () { if (start + limit < total) { start += limit; load(); } };
document.getElementById('rdlBatch').onsubmit = function () { post('batchUpdateReportInfo.ajax?f=*.R0101.batchReport&reportIds=' + encodeURIComponent(checked()), new FormData(this)); return false; };
// A background job of the subsystem: its answer is the thread id whose log is shown.
function logJob(url, body) {
	fetch(url + '&ssId=' + encodeURIComponent(ssId), { method: 'POST', body: body }).then(function (r) { return r.json(); })
		.then(function (res) { if (res.success) onlineLogWin(res.msg); else alert(res.msg); });
}
Array.prototype.forEach.call(document.querySelectorAll('#rdlJobs a[data-job]'), function (a) {
	a.onclick = function () { logJob(a.getAttribute('data-job'), new URLSearchParams({ reportIds: checked() })); return false; };
});
document.getElementById('rdlFmlOut').onclick = function () {
	location.href = 'bacthExportFormula.do?f=*.R0101.bacthExportFormula&ssId=' + encodeURIComponent(ssId) + '&reportIds=' + encodeURIComponent(checked());
	return false;
};
document.getElementById('rdlFmlIn').onsubmit = function () { logJob('uploadFormulas.do?f=*.R0101.uploadFormulas', new FormData(this)); return false; };
var more = document.getElementById('rdlMore'), wins = document.getElementById('rdlWins');
if (on('$!makeExcel')) {
	more.innerHTML = '<a href="">导出选中报表的全制度Excel</a> ';
	more.firstChild.onclick = function () { location.href = 'makeExcel.do?f=*.R0101.makeExcel&ssId=' + encodeURIComponent(ssId) + '&reportIds=' + encodeURIComponent(checked()); return false; };
	var bee = document.createElement('form');
	bee.method = 'post';
	bee.enctype = 'multipart/form-data';
	bee.innerHTML = '选中报表的制度包: 银行名称 <input name="bankName" size="10"> <select name="makeType"><option value="newest">最新口径</option>'
		+ '<option value="history">全部口径</option></select> 附带文件 <input type="file" name="file" required> <button>生成</button>';
	bee.onsubmit = function () { bee.action = 'makeBee.do?f=*.R0101.makeBee&ssId=' + encodeURIComponent(ssId) + '&reportIds=' + encodeURIComponent(checked()); };
	wins.appendChild(bee);
}
$onlineLogWin
if (on('$!excelUpload')) {
	var ex = document.createElement('form');
	ex.innerHTML = '制度报表Excel导入 <input type="file" name="file"> <button>导入</button>';
	ex.onsubmit = function () { logJob('excelUpload.do?f=*.R0101.excelUpload', new FormData(ex)); return false; };
	wins.appendChild(ex);
	var bu = document.createElement('form');
	bu.innerHTML = '制度包导入 <input type="file" name="file"> 已有报表 <select name="coverOrskip"><option value="cover">覆盖</option><option value="update">更新</option>'
		+ '<option value="skip">跳过</option></select> 更新时保留: <label><input type="checkbox" name="copyFormula" value="Y">非标准公式</label>'
		+ ' <label><input type="checkbox" name="copyReadOnly" value="Y">只读</label> <label><input type="checkbox" name="copyPrecisionNum" value="Y">精度</label>'
		+ ' <label><input type="checkbox" name="initValue" value="N">不导入初始化公式</label> 精度 <input name="precisionNum" size="2">'
		+ ' 单位 <select name="baseUnit"><option value="">不改</option><option>1</option><option>4</option><option>8</option></select> <button>导入</button>';
	bu.onsubmit = function () { logJob('beeUpload.do?f=*.R0101.beeUpload', new FormData(bu)); return false; };
	wins.appendChild(bu);
	var hu = document.createElement('form');
	hu.innerHTML = '历史口径制度包导入 <input type="file" name="file"> 已有口径 <select name="coverOrskip"><option value="cover">覆盖</option>'
		+ '<option value="skip">跳过</option></select> <button>导入</button>';
	hu.onsubmit = function () { logJob('historyUpload.do?f=*.R0101.pastUpload', new FormData(hu)); return false; };
	wins.appendChild(hu);
}
if (on('$!uploadReport') || on('$!newReport')) {
$uploadWin
}
if (on('$!addReport')) {
	var br = document.createElement('form');
	br.innerHTML = '新增衍生报表: 编号 <input name="reportId" size="8"> 名称 <input name="reportName" size="10"> 基础报表 <input name="baseReport" size="8">'
		+ ' $p1 <select name="brPara1"></select> $p2 <select name="brPara2"></select> <button>新增</button>';
	br.baseReport.onchange = function () {
		[1, 2].forEach(function (n) {
			fetch('getBrParaListKeys.ajax?f=*.R0101.getBrParaListKeys&dictType=&ssId=' + encodeURIComponent(ssId) + '&brParaNum=' + n + '&baseReport=' + encodeURIComponent(br.baseReport.value))
				.then(function (r) { return r.json(); }).then(function (items) {
					var s = br['brPara' + n];
					s.length = 0;
					items.forEach(function (i) { s.add(new Option(i.key_value || i.value, i.key || '')); });
				});
		});
	};
	br.onsubmit = function () { post('setReportBrParasInfo.ajax?f=*.R0101.setBrParas&ssId=' + encodeURIComponent(ssId), new FormData(br)); return false; };
	wins.appendChild(br);
}
load();
