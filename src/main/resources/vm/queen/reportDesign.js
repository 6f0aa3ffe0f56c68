// 报表设计器: the newest caliber's template in its views, and the editors of the report, caliber, rows, columns and cells.
var ssId = '$ssId', reportId = '$reportId', caliberId = '$caliberId', page = document.getElementById('page');
var design = '?f=*.R0101.design&ssId=' + encodeURIComponent(ssId) + '&caliberId=' + encodeURIComponent(caliberId) + '&reportId=' + encodeURIComponent(reportId);
page.innerHTML = '<h3>报表设计 [' + reportId + '] 口径 $startDate ~ $endDate</h3><p><a href="" id="rdBack">返回列表</a> | 视图:'
	+ ' <a href="" data-v="template">模板</a> <a href="" data-v="viewRowIdColId">行列ID</a> <a href="" data-v="viewFormula">公式</a>'
	+ ' <a href="" data-v="getCellStyle">样式</a> <a href="" data-v="viewDeptCell">部门</a> <a href="" data-v="reportPreview">预览</a>'
	+ ' <a href="" id="rdRefresh">刷新模板</a> <a href="" id="rdRelease">发布</a> | 固定 $fixRows 行 $fixCols 列' + ($lengthFlag ? '，行变长' : '') + '</p>'
	+ '<p>在「行列ID」视图中点击单元格选中它（按住Ctrl多选），选中的行列ID填入下面的编辑器。</p><div id="rdView"></div><div id="rdEditors"></div>';
var view = document.getElementById('rdView'), rows = [], cols = [];
view.innerHTML = String.raw`$html.replace('`', '&#96;').replace('${', '&#36;{')`;
Array.prototype.forEach.call(page.querySelectorAll('a[data-v]'), function (a) {
	a.onclick = function () {
		fetch('loaderTemplate.ajax' + design + '&loaderType=' + a.getAttribute('data-v')).then(function (r) { return r.text(); })
			.then(function (h) { view.innerHTML = h; });
		return false;
	};
});
document.getElementById('rdRefresh').onclick = function () {
	fetch('refreshTemplate.ajax' + design).then(function (r) { return r.text(); }).then(function (h) { view.innerHTML = h; });
	return false;
};
document.getElementById('rdRelease').onclick = function () { rdPost('reportRelease.ajax' + design); return false; };
document.getElementById('rdBack').onclick = function () {
	fetch('reportDesignList.do?f=*.R0101.query&displayTotal=$displayTotal&ssId=' + encodeURIComponent(ssId)).then(function (r) { return r.text(); })
		.then(function (js) { page.innerHTML = ''; new Function(js)(); });
	return false;
};
view.onclick = function (e) {
	var td = e.target.closest('td'), m = td && /^(.+)#(.+)$/.exec(td.textContent);
	if (!m) return;
	if (!e.ctrlKey) { rows = []; cols = []; }
	if (rows.indexOf(m[1]) < 0) rows.push(m[1]);
	if (cols.indexOf(m[2]) < 0) cols.push(m[2]);
	Array.prototype.forEach.call(page.querySelectorAll('form [name=rowId]'), function (i) { i.value = rows.join('#'); });
	Array.prototype.forEach.call(page.querySelectorAll('form [name=colId]'), function (i) { i.value = cols.join('#'); });
};
function rdBox(title) {
	var f = document.createElement('fieldset');
	f.innerHTML = '<legend>' + title + '</legend>';
	document.getElementById('rdEditors').appendChild(f);
	return f;
}
function rdPost(url, body, done) {
	fetch(url, { method: 'POST', body: body }).then(function (r) { return r.text(); }).then(function (t) {
		var res;
		try { res = JSON.parse(t); } catch (e) { res = t; }
		if (done) done(res); else alert(typeof res == 'string' ? res : (res.msg || (res.success ? '成功' : '失败')));
	});
}
$reportInfoEditor
$caliberEditor
if ('$!uploadReport' == 'true') {
$uploadWinCaliber
}
$cellEditor
$deptCell
deptCellForm($departIdStore);
$formulaEditor
$rowColEditor
$exportFormula
$reportPreview
(function () {
	var box = rdBox('其他报表的单元格引用'), ss = $ssIdStore;
	box.innerHTML += '子系统 <select></select> <button>口径树</button><ul></ul>';
	ss.forEach(function (s) { box.querySelector('select').add(new Option(s.ssName, s.ssId, false, s.ssId == ssId)); });
	box.querySelector('button').onclick = function () {
		fetch('getCaliberTree.ajax?f=*.R0101.design.cell&ssId=' + box.querySelector('select').value).then(function (r) { return r.json(); }).then(function (tree) {
			box.querySelector('ul').innerHTML = tree.map(function (r) {
				return '<li>' + r.text + ': ' + (r.children || []).map(function (c) { return '<a href="" data-c="' + c.id + '">' + c.text + '</a>'; }).join(' ') + '</li>';
			}).join('');
		});
	};
	box.querySelector('ul').onclick = function (e) {
		var c = e.target.getAttribute('data-c');
		if (c) fetch('getReportChooseView.do?f=*.R0101.design.cell&isSelf=' + (c.split('@')[0] == reportId) + '&caliberId=' + encodeURIComponent(c))
			.then(function (r) { return r.text(); }).then(function (js) { new Function(js)(); });
		return false;
	};
})();
