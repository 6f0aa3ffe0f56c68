// 口径: the report's calibers (getCalibers.ajax); a new one (or a copy of the newest), the fixed and maximum rows and columns, delete.
(function () {
	var box = rdBox('口径'), reportId = '$reportId', q = '?f=*.R0101.design&ssId=$ssId&reportId=' + encodeURIComponent(reportId);
	box.innerHTML += '<table border="1" cellspacing="0"><tbody></tbody></table><form>口径ID <input name="caliberId" size="18" placeholder="空:新口径">'
		+ ' 开始 <input name="startDate" size="10"> 结束 <input name="endDate" size="10" value="2099-12-31"> 复制上一口径 <input type="checkbox" name="copyCaliber" value="Y">'
		+ ' 上一口径 <input name="lastCaliberId" size="18"> 其截止日 <input name="lastEndDate" size="10"><br>固定行 <input name="fixRows" size="2" value="$fixRows">'
		+ ' 固定列 <input name="fixCols" size="2" value="$fixCols"> 最大行 <input name="maxRows" size="3"> 最大列 <input name="maxCols" size="3"> <button>保存</button></form>';
	var form = box.querySelector('form'), body = box.querySelector('tbody');
	function load() {
		fetch('getLastCaliber.ajax' + q).then(function (r) { return r.json(); }).then(function (c) { form.lastCaliberId.value = c.caliberId; });
		fetch('getCalibers.ajax' + q).then(function (r) { return r.json(); }).then(function (list) {
			body.innerHTML = '<tr><th>口径ID</th><th>开始</th><th>结束</th><th>固定行/列</th><th>最大行/列</th><th></th></tr>';
			list.forEach(function (c, i) {
				var tr = body.insertRow();
				[c.caliberId, c.startDate, c.endDate, c.fixRows + '/' + c.fixCols, c.maxRows + '/' + c.maxCols].forEach(function (v) { tr.insertCell().textContent = v; });
				tr.insertCell().innerHTML = '<a href="">编辑</a> <a href="">删除</a>';
				tr.cells[5].children[0].onclick = function () {
					fetch('getCaliber.ajax' + q + '&caliberId=' + encodeURIComponent(c.caliberId)).then(function (r) { return r.json(); })
						.then(function (d) { ['caliberId', 'startDate', 'endDate', 'fixRows', 'fixCols', 'maxRows', 'maxCols'].forEach(function (k) { form[k].value = d[k]; }); });
					return false;
				};
				tr.cells[5].children[1].onclick = function () {
					var last = list[i + 1], end = last && prompt('删除口径 ' + c.caliberId + '，上一口径 ' + last.caliberId + ' 的截止日改为:', c.endDate);
					if (last ? end : confirm('删除口径 ' + c.caliberId + '?')) rdPost('deleteCaliber.ajax?f=*.R0101.delete&ssId=$ssId', new URLSearchParams({ caliberId: c.caliberId,
						lastCaliberId: last ? last.caliberId : '', lastEndDate: end || '' }), function (res) { alert(res); load(); });
					return false;
				};
			});
		});
	}
	form.onsubmit = function () {
		if (!form.caliberId.value && !form.lastEndDate.value && form.startDate.value) { // the day before the new caliber starts
			var d = new Date(form.startDate.value);
			d.setDate(d.getDate() - 1);
			form.lastEndDate.value = d.toISOString().substring(0, 10);
		}
		rdPost('setCaliber.ajax' + q, new URLSearchParams(new FormData(form)), function (res) { alert(res.msg || '保存成功'); load(); });
		return false;
	};
	load();
})();
