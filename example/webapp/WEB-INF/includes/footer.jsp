<div id="footer">footer of the skin</div>
