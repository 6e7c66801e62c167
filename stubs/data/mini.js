// Stands in for the remote mini.js, injected into search result pages: a tap on a result link
// hands its address to the app (Ytdl.parseMediaOnPage) instead of opening it.
document.addEventListener('click', function (e) {
  var a = e.target.closest ? e.target.closest('a[href^="http"]') : null;
  if (a && window.Ytdl) {
    e.preventDefault();
    Ytdl.parseMediaOnPage(a.href);
  }
}, true);
