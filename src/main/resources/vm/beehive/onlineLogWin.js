// 运行日志: a background job's log lines (getOnlineLog.ajax) until its finish flag.
function onlineLogWin(threadId) {
	var box = document.createElement('pre');
	box.style.cssText = 'border:1px solid gray;padding:4px';
	document.getElementById('page').appendChild(box);
	(function poll() {
		fetch('getOnlineLog.ajax?threadId=' + encodeURIComponent(threadId)).then(function (r) { return r.json(); }).then(function (log) {
			box.textContent = '运行日志 ' + threadId + '\n' + log.lines.map(function (l) { return l.time + ' [' + l.level + '] ' + l.content; }).join('\n');
			if (log.finished) box.textContent += '\n-- 完成 --';
			else if (box.parentNode) setTimeout(poll, 1000);
		});
	})();
}
