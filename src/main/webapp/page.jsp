<p>Included page: 6 * 7 = <%= 6 * 7 %></p>
