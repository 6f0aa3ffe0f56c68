// 预览: the caliber as its entry form (reportPreview.ajax), and an operate's formulas run on a date (previewCalc/previewVerify/previewInit.ajax).
(function () {
	var box = rdBox('预览'), q = '?f=*.R0101.design&caliberId=' + encodeURIComponent('$caliberId');
	box.innerHTML += '<form><button type="button">预览表样</button> 运行 <select name="operId">#foreach($o in $operateList)<option value="$o.operId">$o.operName</option>#end</select>'
		+ ' 数据日期 <input name="dataDate" size="10" value="$dateForTest"> <button>运行</button></form><pre></pre><div></div>';
	var form = box.querySelector('form'), out = box.querySelector('pre');
	form.querySelector('button').onclick = function () {
		fetch('reportPreview.ajax' + q).then(function (r) { return r.text(); }).then(function (h) { box.querySelector('div').innerHTML = h; });
	};
	form.onsubmit = function () {
		var op = form.operId.value, kind = op == 'init' ? 'Init' : ['verify', 'warning', 'abnormity'].indexOf(op) >= 0 ? 'Verify' : 'Calc';
		fetch('preview' + kind + '.ajax' + q + '&operId=' + op + '&dataDate=' + form.dataDate.value).then(function (r) { return r.text(); }).then(function (t) { out.textContent = t; });
		return false;
	};
})();
