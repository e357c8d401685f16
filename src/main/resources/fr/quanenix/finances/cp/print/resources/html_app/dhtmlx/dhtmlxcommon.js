// Stand-in for the dhtmlx common library: only what dhtmlxmenu.js uses.
function dhtmlxEvent(obj, type, handler) {
  obj.addEventListener(type, handler, false);
}
