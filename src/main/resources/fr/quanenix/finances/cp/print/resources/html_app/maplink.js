// Page d'un état du menu à partir de son identifiant.
function mapLink(id) {
  for (var i = 0; i < menuEtats.length; i++) {
    if (menuEtats[i].id == id) {
      return menuEtats[i].page;
    }
  }
  return "about:blank";
}
