// Online log window: shows a background job's log lines (getOnlineLog.ajax) until its finish flag.
function onlineLogWindow(threadId) {
	var box = document.createElement('div'), list = document.createElement('pre');
	box.style.cssText = 'border:1px solid gray;padding:4px;margin:4px 0';
	box.innerHTML = '<b>运行日志</b> <a href="">关闭</a>';
	box.querySelector('a').onclick = function () { box.remove(); return false; };
	box.appendChild(list);
	document.getElementById('page').appendChild(box);
	(function poll() {
		fetch('getOnlineLog.ajax?threadId=' + encodeURIComponent(threadId)).then(function (r) { return r.json(); }).then(function (log) {
			list.textContent = log.lines.map(function (l) { return l.time + ' [' + l.level + '] ' + l.content; }).join('\n');
			if (log.finished) list.textContent += '\n-- 完成 --';
			else if (box.parentNode) setTimeout(poll, 1000);
		});
	})();
}
