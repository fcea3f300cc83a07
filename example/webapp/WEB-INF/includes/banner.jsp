<div id="banner">banner</div>
