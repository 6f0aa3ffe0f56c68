// 选择单元格: report $reportId's template; a click on a cell adds its reference to the formula being edited.
(function () {
	var box = document.createElement('div');
	box.innerHTML = '<b>[$reportId] 点击单元格加入公式</b> <a href="">关闭</a>' + String.raw`$html.replace('`', '&#96;').replace('${', '&#36;{')`;
	box.querySelector('a').onclick = function () { box.remove(); return false; };
	box.onclick = function (e) {
		var td = e.target.closest('td[choose]'), content = document.querySelector('textarea[name=content]');
		if (td && content) content.value += td.getAttribute('choose');
	};
	document.getElementById('page').appendChild(box);
})();
