// 行列定义: the caliber's rows and columns (getRows.ajax/getCols.ajax, defaults when none), one per line, saved by setRows.ajax/setCols.ajax; isWithin.ajax.
(function () {
	var box = rdBox('行列定义'), q = '?f=*.R0101.design.cell&caliberId=' + encodeURIComponent('$caliberId');
	var kinds = { Rows: ['realRowNum', 'rowId', 'rowName', 'expendFlag'], Cols: ['realColNum', 'colId', 'colName', 'colWidth', 'dataType', 'expendFlag'] };
	box.innerHTML += '默认个数 <input size="3" value="10"> 每行: 行号,行ID,行名,扩展Y/N | 列号,列ID,列名,列宽,类型,扩展Y/N<br>'
		+ '<textarea cols="60" rows="6"></textarea><textarea cols="60" rows="6"></textarea><br><button>读取</button> <button>保存行</button> <button>保存列</button>'
		+ ' | 位置 行 <input size="3"> 列 <input size="3"> <button>是否在行列内</button> <span></span>';
	var inputs = box.querySelectorAll('input'), areas = box.querySelectorAll('textarea'), b = box.querySelectorAll('button'), msg = box.querySelector('span');
	function load(kind, area) {
		fetch('get' + kind + '.ajax' + q + '&num=' + inputs[0].value).then(function (r) { return r.json(); }).then(function (l) {
			area.value = l.map(function (x) { return kinds[kind].map(function (k) { return x[k] == null ? '' : x[k]; }).join(','); }).join('\n');
		});
	}
	function save(kind, area) {
		var list = area.value.split('\n').filter(function (l) { return l.trim(); }).map(function (l) {
			var x = { caliberId: '$caliberId' }, v = l.split(',');
			kinds[kind].forEach(function (k, i) { x[k] = v[i] ? v[i].trim() : null; });
			return x;
		});
		fetch('set' + kind + '.ajax' + q, { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(list) })
			.then(function (r) { return r.text(); }).then(function (t) { msg.textContent = t; });
	}
	b[0].onclick = function () { load('Rows', areas[0]); load('Cols', areas[1]); };
	b[1].onclick = function () { save('Rows', areas[0]); };
	b[2].onclick = function () { save('Cols', areas[1]); };
	b[3].onclick = function () {
		fetch('isWithin.ajax' + q + '&row=' + inputs[1].value + '&col=' + inputs[2].value).then(function (r) { return r.text(); }).then(function (t) { msg.textContent = t; });
	};
})();
