// Fonctions communes aux pages : message de l'application, saisie, parametre ?nom=, listes
function afficherInfo(html) {
	document.getElementById('info').innerHTML = html;
}

function val(id) {
	return document.getElementById(id).value;
}

// Le nom du groupe, pris dans le ?nom= de l'adresse de la page
function nomGroupe() {
	var m = /[?&]nom=([^&]*)/.exec(location.search);
	return m ? decodeURIComponent(m[1]) : '';
}

function personne(r) {
	return r.prenom + ' ' + r.nom + ' (' + r.email + ')';
}

function bouton(libelle, action, r) {
	var b = document.createElement('button');
	b.textContent = libelle;
	b.onclick = function () { action(r, b); };
	return b;
}

// Remplit la liste id avec les enregistrements de json ({"result":[...]}) :
// le texte de chacun, puis un bouton par action ({libelle: function (enregistrement, bouton)})
function liste(id, json, texte, actions) {
	var ul = document.getElementById(id), result = JSON.parse(json).result;
	ul.innerHTML = '';
	for (var i = 0; i < result.length; i++) {
		var li = document.createElement('li');
		li.appendChild(document.createTextNode(texte(result[i])));
		for (var libelle in actions) {
			li.appendChild(bouton(libelle, actions[libelle], result[i]));
		}
		ul.appendChild(li);
	}
	return result;
}
