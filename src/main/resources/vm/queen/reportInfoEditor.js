// 报表信息: getReportInfo.ajax into a form, saved by setReportInfo.ajax; a derived report's base and $p1/$p2 by updateReportBrParasInfo.ajax.
(function () {
	var box = rdBox('报表信息'), q = '?f=*.R0101.design&reportId=' + encodeURIComponent('$reportId'), brParas = $brParas;
	var fields = [['reportName', '名称'], ['reportFreqence', '频度'], ['reportBatch', '批次'], ['baseUnit', '单位(1元/4万元/8亿元)'], ['precisionNum', '精度'],
		['lengthFlag', '变长(N/C/R/A)'], ['tolerance', '容差'], ['saveType', '存储(R行/P点)'], ['needTotalVerify', '总分校验Y/N'], ['usingFlag', '启用Y/N'],
		['systemFlag', '制度报表Y/N'], ['canForceSubmit', '强制提交Y/N'], ['analyzeOnline', '在线分析Y/N'], ['auotPages', '自动分页Y/N'],
		['status1', '授权部门'], ['status2', '初始化方式'], ['status8', '免报'], ['brPara1', '$p1字典'], ['brPara2', '$p2字典']];
	var form = document.createElement('form');
	form.innerHTML = fields.map(function (f) { return f[1] + ' <input name="' + f[0] + '" size="8" list="rieDicts">'; }).join(' ')
		+ '<datalist id="rieDicts"></datalist> <input type="hidden" name="reportId"><input type="hidden" name="ssId" value="$ssId"> <button>保存</button>';
	brParas.forEach(function (d) { if (d.DICT_KEY) form.querySelector('datalist').appendChild(new Option(d.DICT_KEY_VALUE, d.DICT_KEY)); });
	var derived = document.createElement('form');
	derived.innerHTML = '衍生报表: 基础报表 <input name="baseReport" size="8"> $p1 <input name="brPara1" size="8"> $p2 <input name="brPara2" size="8">'
		+ ' <input type="hidden" name="reportId"><input type="hidden" name="reportName"> <button>修改</button>';
	box.appendChild(form);
	box.appendChild(derived);
	fetch('getAllFrequences.ajax').then(function (r) { return r.json(); }).then(function (l) { form.reportFreqence.title = l.map(function (f) { return f.key + ':' + f.value; }).join(' '); });
	fetch('getReportInfo.ajax' + q).then(function (r) { return r.json(); }).then(function (res) {
		for (var k in res.data) {
			if (form[k]) form[k].value = res.data[k] == null ? '' : res.data[k];
			if (derived[k]) derived[k].value = res.data[k] == null ? '' : res.data[k];
		}
		derived.style.display = res.data.baseReport ? '' : 'none';
	});
	form.onsubmit = function () { rdPost('setReportInfo.ajax?f=*.R0101.design', new URLSearchParams(new FormData(form))); return false; };
	derived.onsubmit = function () { rdPost('updateReportBrParasInfo.ajax?f=*.R0101.updateBrParas', new URLSearchParams(new FormData(derived))); return false; };
})();
