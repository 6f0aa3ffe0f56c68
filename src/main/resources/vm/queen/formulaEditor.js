// 公式: a cell's formulas (getFormula.ajax), edited here and saved together (setFormula.ajax), tested, described; functions, banks, summary types and subjects to insert.
(function () {
	var box = rdBox('公式'), q = '?f=*.R0101.design.cell&ssId=$ssId&caliberId=' + encodeURIComponent('$caliberId'), list = [];
	var ops = [#foreach($o in $operateList){ id: '$o.operId', name: '$o.operName' },#end], fns = $functions, insts = $instsList, sums = $instRelaStore;
	box.innerHTML += '<form>行 <input name="rowId" size="10"> 列 <input name="colId" size="10"> <button type="button">读取</button> <button>保存全部</button> <span></span><table border="1" cellspacing="0"></table>'
		+ '类型 <select name="calcType"></select> 组 <input name="groupId" size="2" value="1"> 说明 <input name="contentDesc" size="20"><br><textarea name="content" cols="80" rows="3"></textarea><br>'
		+ '插入: <select name="fn"><option value="">函数/变量</option></select> <select name="inst"><option value="">机构</option></select> <select name="sum"><option value="">汇总类型</option></select>'
		+ ' <button type="button">加入列表</button> <button type="button">测试</button> <button type="button">生成说明</button>'
		+ '<br>科目/指标 类型 <input name="kmType" value="km" size="4"> <button type="button">树</button><ul></ul><table border="1" cellspacing="0"></table></form>';
	var form = box.querySelector('form'), b = form.querySelectorAll('button'), msg = form.querySelector('span'), tables = form.querySelectorAll('table');
	ops.forEach(function (o) { form.calcType.add(new Option(o.name, o.id)); });
	fns.forEach(function (f) { form.fn.add(new Option(f.name + ' ' + f.description, f.usage)); });
	insts.forEach(function (i) { form.inst.add(new Option(i.instName, "'" + i.instId + "'")); });
	sums.forEach(function (s) { form.sum.add(new Option(s.SUMMARY_TYPE_NAME, "'" + s.SUMMARY_TYPE_ID + "'")); });
	[form.fn, form.inst, form.sum].forEach(function (s) { s.onchange = function () { form.content.value += s.value; s.selectedIndex = 0; }; });
	function cell() { return '&rowId=' + encodeURIComponent(form.rowId.value) + '&colId=' + encodeURIComponent(form.colId.value); }
	function show() {
		tables[0].innerHTML = '';
		list.forEach(function (f, i) {
			var tr = tables[0].insertRow();
			[f.calcType, f.groupId, f.content, f.contentDesc].forEach(function (v) { tr.insertCell().textContent = v || ''; });
			tr.insertCell().innerHTML = '<a href="">删</a>';
			tr.cells[4].firstChild.onclick = function () { list.splice(i, 1); show(); return false; };
		});
	}
	function send(url, body, done) { fetch(url + cell(), { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body) }).then(function (r) { return r.json(); }).then(done); }
	b[0].onclick = function () { fetch('getFormula.ajax' + q + cell()).then(function (r) { return r.json(); }).then(function (l) { list = l; show(); }); };
	form.onsubmit = function () { send('setFormula.ajax' + q, list, function (res) { msg.textContent = res.result; }); return false; };
	function current() { return { caliberId: '$caliberId', rowId: form.rowId.value, colId: form.colId.value, calcType: form.calcType.value, groupId: form.groupId.value, content: form.content.value, contentDesc: form.contentDesc.value, enabled: 'Y', systemFlag: 'N' }; }
	b[2].onclick = function () { list = list.filter(function (f) { return f.calcType != form.calcType.value || f.groupId != form.groupId.value; }).concat([current()]); show(); };
	b[3].onclick = function () { send('testFormula.ajax' + q, [current()], function (res) { msg.innerHTML = res.result == 'true' ? res.msg : res.result; }); };
	b[4].onclick = function () { send('createFormulaDesc.ajax' + q, current(), function (res) { form.contentDesc.value = res.desc; }); };
	b[5].onclick = function () {
		fetch('getIndexInfoTree.ajax?f=*.R0101.design.kmzd&ssId=$ssId&type=' + encodeURIComponent(form.kmType.value)).then(function (r) { return r.json(); }).then(function (tree) {
			var li = function (nodes) { return nodes.map(function (n) { return '<li><a href="" data-id="' + n.id + '">' + n.text + '</a>' + (n.children ? '<ul>' + li(n.children) + '</ul>' : '') + '</li>'; }).join(''); };
			form.querySelector('ul').innerHTML = li(tree);
		});
	};
	form.querySelector('ul').onclick = function (e) {
		var id = e.target.getAttribute('data-id');
		if (id) fetch('getIndexInfoGrid.ajax?f=*.R0101.design.kmzd&ssId=$ssId&source=&type=' + encodeURIComponent(form.kmType.value) + '&id=' + encodeURIComponent(id))
			.then(function (r) { return r.json(); }).then(function (res) {
				tables[1].innerHTML = '<tr><th>编码</th><th>名称</th><th>频度</th><th>V0</th><th>V1</th><th>V2</th></tr>' + res.datas.map(function (m) {
					return '<tr><td>' + [m.INDEX_CODE, m.INDEX_NAME, m.FREQ, m.V0, m.V1, m.V2].join('</td><td>') + '</td></tr>'; }).join('');
			});
		return false;
	};
})();
