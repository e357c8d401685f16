// Stand-in for the dhtmlx menu: a horizontal list of items, an "onClick" event with the item id.
function dhtmlXMenuObject(parentId) {
  this.list = document.createElement("ul");
  this.list.className = "dhxmenu_dhx_blue";
  document.getElementById(parentId).appendChild(this.list);
  this.handlers = {};
}

dhtmlXMenuObject.prototype.addNewSibling = function (nextToId, itemId, itemText) {
  var item = document.createElement("li");
  var menu = this;
  item.id = "menu_" + itemId;
  item.appendChild(document.createTextNode(itemText));
  dhtmlxEvent(item, "click", function () { menu.callEvent("onClick", [itemId]); });
  this.list.appendChild(item);
};

dhtmlXMenuObject.prototype.attachEvent = function (name, handler) {
  this.handlers[name] = handler;
};

dhtmlXMenuObject.prototype.callEvent = function (name, args) {
  if (this.handlers[name]) {
    this.handlers[name].apply(this, args);
  }
};
