// Route builder: asks the app through the TemetoSurvey bridge for the lease (cemeteries), looks up
// grave codes, previews the range and downloads it as a route. Replies arrive in surveyReply.
(function () {
  var pending = {};
  function uuid() {
    return 'xxxxxxxx-xxxx-4xxx-8xxx-xxxxxxxxxxxx'.replace(/x/g, function () {
      return Math.floor(Math.random() * 16).toString(16);
    });
  }
  function ask(action, payload, done) {
    var id = uuid();
    pending[id] = done;
    TemetoSurvey.request(id, action, JSON.stringify(payload));
  }
  window.surveyReply = function (id, text) {
    var done = pending[id];
    delete pending[id];
    var reply = JSON.parse(text);
    if (reply && reply.error) { show(reply.error); return; }
    if (done) done(reply);
  };
  function $(id) { return document.getElementById(id); }
  function show(text) { $('message').textContent = text; }
  function range() {
    return { cemetery_id: $('cemetery').value, first_code: $('first').value.trim(), last_code: $('last').value.trim() };
  }
  ask('lease', {}, function (lease) {
    (lease.cemeteries || []).forEach(function (c) {
      var option = document.createElement('option');
      option.value = c.id;
      option.textContent = c.town + ' – ' + c.name;
      $('cemetery').appendChild(option);
    });
  });
  $('first').addEventListener('change', function () {
    ask('lookup', { cemetery_id: $('cemetery').value, query: $('first').value.trim() }, function (items) {
      show(items.length ? items.length + ' találat.' : 'Nincs ilyen sírkód.');
    });
  });
  $('preview').addEventListener('click', function () {
    ask('preview', range(), function (preview) {
      var list = $('graves');
      list.innerHTML = '';
      (preview.graves || []).forEach(function (g) {
        var item = document.createElement('li');
        item.textContent = g.graveCode;
        list.appendChild(item);
      });
      show('Sírok száma: ' + preview.count);
      $('download').disabled = !preview.count;
    });
  });
  $('download').addEventListener('click', function () {
    $('download').disabled = true;
    ask('download', range(), function (route) {
      show('A bejárási út letöltve (' + route.count + ' sír). Vissza gombbal a listához.');
    });
  });
})();
