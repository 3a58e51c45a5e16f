package us.zalnonix.promoters.ui

// Installs (once per page) a 1s interval that pings the BKAdmin bridge
// with the page's current move stage.
private const val HEART_JS =
    "(function(){if(window.__bkHeart)return;" +
    "window.__bkHeart=setInterval(function(){try{" +
    "BKAdmin.ping(typeof moveStage!=='undefined'?String(moveStage):'')" +
    "}catch(e){}},1000)})()"
