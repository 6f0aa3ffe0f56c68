	// 上传报表模板: a new report and its first caliber from a workbook (sheet 0 with stars).
	var up = document.createElement('form');
	up.innerHTML = '上传新报表: 编号 <input name="reportId" size="8"> 口径开始日期 <input name="startDate" size="10" placeholder="yyyy-MM-dd">'
		+ ' <input type="file" name="file"> <input type="hidden" name="ssId"> <button>上传</button>';
	up.ssId.value = '$ssId';
	up.onsubmit = function () {
		fetch('uploadReportTemplet.do?f=*.R0101.upload', { method: 'POST', body: new FormData(up) }).then(function (r) { return r.json(); })
			.then(function (res) { alert(res.success ? '上传成功 ' + res.msg : res.msg); load(); });
		return false;
	};
	wins.appendChild(up);
