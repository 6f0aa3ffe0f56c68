// 部门格子: the departments that fill a cell (getDeptCell.ajax), set by setDeptCell.ajax for every #-joined row × column; none removes them.
function deptCellForm(depts) {
	var box = rdBox('部门格子'), q = '?f=*.R0101.design.deptCell';
	box.innerHTML += '<form>行 <input name="rowId" size="10"> 列 <input name="colId" size="10"> <span></span><input type="hidden" name="deptId">'
		+ '<input type="hidden" name="caliberId" value="$caliberId"> <button type="button">读取</button> <button>保存</button></form>';
	var form = box.querySelector('form');
	form.querySelector('span').innerHTML = depts.map(function (d) { return '<label><input type="checkbox" value="' + d.deptId + '">' + d.deptName + '</label>'; }).join(' ');
	var boxes = form.querySelectorAll('span input');
	form.querySelector('button').onclick = function () {
		fetch('getDeptCell.ajax' + q + '&caliberId=' + encodeURIComponent(form.caliberId.value) + '&rowId=' + encodeURIComponent(form.rowId.value.split('#')[0]) + '&colId=' + encodeURIComponent(form.colId.value.split('#')[0]))
			.then(function (r) { return r.json(); }).then(function (res) {
				var ids = (res.data.deptId || '').split(',');
				Array.prototype.forEach.call(boxes, function (b) { b.checked = ids.indexOf(b.value) >= 0; });
			});
	};
	form.onsubmit = function () {
		form.deptId.value = Array.prototype.filter.call(boxes, function (b) { return b.checked; }).map(function (b) { return b.value; }).join(',');
		rdPost('setDeptCell.ajax' + q, new URLSearchParams(new FormData(form)));
		return false;
	};
}
