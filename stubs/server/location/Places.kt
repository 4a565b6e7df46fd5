/*
 * Stand-in for the program's location server (not reachable from here): the places it knows.
 * Each place is the server's "l" node; a district names its city and carries the city's digest.
 */
package server.location

internal const val PLACES_JSON = """
[
  {"id": "2643743", "name": "London", "country": "gb", "lat": 51.5085, "lon": -0.1257, "tz": "Europe/London",
   "digest": "london-1", "landscapes": [{"name": "village", "version": 2, "path": "village"}]},
  {"id": "2643741", "name": "City of London", "country": "gb", "lat": 51.5128, "lon": -0.0918, "tz": "Europe/London",
   "digest": "cityoflondon-1", "city": "2643743", "e_city_digest": "london-1"},
  {"id": "5128581", "name": "New York", "country": "us", "lat": 40.7143, "lon": -74.006, "tz": "America/New_York",
   "digest": "newyork-1", "landscapes": [{"name": "town", "version": 1, "path": "town"}]},
  {"id": "524901", "name": "Moscow", "country": "ru", "lat": 55.7522, "lon": 37.6156, "tz": "Europe/Moscow",
   "digest": "moscow-1"},
  {"id": "1645528", "name": "Denpasar", "country": "id", "lat": -8.65, "lon": 115.2167, "tz": "Asia/Makassar",
   "digest": "denpasar-1"},
  {"id": "2147714", "name": "Sydney", "country": "au", "lat": -33.8679, "lon": 151.2073, "tz": "Australia/Sydney",
   "digest": "sydney-1"}
]
"""
