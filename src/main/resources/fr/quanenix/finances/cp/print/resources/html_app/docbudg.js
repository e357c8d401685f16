// Site XHTML d'un document budgétaire : un menu des états (menu.js, écrit par print-comp) et
// l'état choisi dans le cadre "etat".
function initDocBudg() {
  document.getElementById("titre").textContent = docBudgTitre;
  var menu = new dhtmlXMenuObject("menu");
  for (var i = 0; i < menuEtats.length; i++) {
    menu.addNewSibling(null, menuEtats[i].id, menuEtats[i].libelle);
  }
  menu.attachEvent("onClick", afficherEtat);
  if (menuEtats.length > 0) {
    afficherEtat(menuEtats[0].id);
  }
}

function afficherEtat(id) {
  document.getElementById("etat").src = mapLink(id);
}
