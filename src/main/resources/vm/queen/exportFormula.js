// 导出: the caliber's workbook with the chosen part (exportQuick.do); type all limited to the checked operates' formulas.
(function () {
	var box = rdBox('导出本口径'), q = '?f=*.R0101.design&caliberId=' + encodeURIComponent('$caliberId') + '&reportId=' + encodeURIComponent('$reportId');
	box.innerHTML += '<form><select name="type"><option value="all">全部</option><option value="template">模板</option><option value="style">样式</option>'
		+ '<option value="rowIdColId">行列ID</option>#foreach($o in $operateList)<option value="$o.operId">$o.operName公式</option>#end</select>'
		+ ' 全部时含公式: #foreach($o in $operateList)<label><input type="checkbox" value="$o.operId" checked>$o.simpleName</label>#end <button>导出</button></form>';
	box.querySelector('form').onsubmit = function () {
		var ids = Array.prototype.map.call(this.querySelectorAll('input:checked'), function (c) { return c.value; });
		location.href = 'exportQuick.do' + q + '&type=' + this.type.value + '&formulas=' + ids.join(',');
		return false;
	};
})();
