<span>navbar of the dark skin</span>
