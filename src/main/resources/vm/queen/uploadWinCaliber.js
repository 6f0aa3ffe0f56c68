// 导入/导出本口径: uploadQuick.do reads a workbook (all parts, the template or the style sheet) into the caliber; the stored template as it is.
(function () {
	var box = rdBox('导入本口径'), q = '?f=*.R0101.design&ssId=$ssId&reportId=$reportId&caliberId=' + encodeURIComponent('$caliberId');
	box.innerHTML += '<form><select name="type"><option value="all">全部</option><option value="template">模板</option><option value="style">样式</option></select>'
		+ ' <input type="file" name="file"> <button>导入</button> <a href="exportReportTempletByCaliber.do' + q + '">下载原模板</a></form>';
	box.querySelector('form').onsubmit = function () {
		rdPost('uploadQuick.do' + q, new FormData(this), function (res) { alert(res.msg || (res.success ? '导入成功' : '导入失败')); });
		return false;
	};
})();
