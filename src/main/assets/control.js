// A light's control page: shows the light named in its "#?" query and sends it bytes through the
// app's page bridge (jsb://udpAgent).
var q = {};
location.hash.replace(/^#\?/, '').split('&').forEach(function (kv) {
  var p = kv.split('=');
  if (p[0]) q[p[0]] = decodeURIComponent(p[1] || '');
});
document.getElementById('info').textContent = 'sn ' + q.sn + ', ip ' + q.ip + ', language ' + q.l;
function send() {
  location.href = 'jsb://udpAgent/0/?ip=' + q.ip + '&port=' + document.getElementById('port').value
      + '&p=' + encodeURIComponent(document.getElementById('data').value);
}
