// 单元格: getCell.ajax into the form; setCell.ajax saves it for one cell or every pair of #-joined row and column ids.
(function () {
	var box = rdBox('单元格'), q = '?f=*.R0101.design.cell&ssId=$ssId';
	box.innerHTML += '<form>行 <input name="rowId" size="10"> 列 <input name="colId" size="10"> 只读 <select name="readOnly"><option>N</option><option>Y</option></select>'
		+ ' 精度 <input name="precisionNum" size="2" value="-1"> 单位 <select name="unit"><option value="-1">-</option><option value="0">使用表定义</option><option value="1">元</option><option value="4">万元</option><option value="8">亿</option></select>'
		+ ' 格式 <select name="viewFormat"><option value="">-</option><option value="P">百分比</option><option value="T">千分比</option></select>'
		+ ' 类型 <select name="dataType"><option value="N">数值</option><option value="C">字符</option></select> 表内 <select name="inReport"><option>Y</option><option>N</option></select>'
		+ ' <input type="hidden" name="caliberId" value="$caliberId"> <button type="button">读取</button> <button>保存</button></form>';
	var form = box.querySelector('form');
	form.querySelector('button').onclick = function () {
		fetch('getCell.ajax' + q + '&caliberId=' + encodeURIComponent(form.caliberId.value) + '&rowId=' + encodeURIComponent(form.rowId.value.split('#')[0]) + '&colId=' + encodeURIComponent(form.colId.value.split('#')[0]))
			.then(function (r) { return r.json(); }).then(function (res) {
				['readOnly', 'precisionNum', 'unit', 'viewFormat', 'dataType', 'inReport'].forEach(function (k) { form[k].value = res.data[k] == null ? '' : res.data[k]; });
			});
	};
	form.onsubmit = function () { rdPost('setCell.ajax' + q, new URLSearchParams(new FormData(form))); return false; };
})();
