// Single dictionary editor: a choice of dictionary type (dictList) that fills one form field.
function singleDictionaryEdit(input) {
	var select = document.createElement('select');
	select.add(new Option('', ''));
#foreach($d in $dictList)
	select.add(new Option('[$d.DICT_TYPE_ID]$!d.DICT_TYPE_NAME', '$d.DICT_TYPE_ID'));
#end
	select.value = input.value;
	select.onchange = function () { input.value = select.value; };
	input.parentNode.insertBefore(select, input.nextSibling);
}
