# Stand-in for infoclimat.fr (the real site can't be reached from here): serves the yearly climatology
# page of the Grenoble-St Geoirs station (07486) from the monthly records in stubs/07486.csv.
# Started as `python3 stubs/infoclimat.py PORT`; it listens on 127.0.0.1. Python 3 standard library only.
import csv
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def mean(values):
    return sum(values) / len(values)


def total(values):
    return "%s moy. %s" % (round(sum(values), 1), round(mean(values), 1))


# The measures in the order of Main's COLUMN_LABELS_MONTH after "Date": name, unit, how the year cell is made
MEASURES = [("Temp max extreme", "°C", max), ("Temp max moyenne", "°C", mean), ("Temp moyenne", "°C", mean),
            ("Temp mini moyenne", "°C", mean), ("Temp mini extreme", "°C", min), ("Temp maxi minimale", "°C", min),
            ("Temp mini maximale", "°C", max), ("DJU chauffagiste", "DJU", total), ("DJU climaticien", "DJU", total),
            ("Ensoleillement", "h", total), ("Precipitations cumul", "mm", sum), ("Precipitation max en 1j", "mm", max),
            ("Precipitation max en 5j", "mm", max), ("Precipitation moyenne", "mm", mean),
            ("Neige au sol max", "cm", max), ("Rafale maximale", "km/h", max), ("Pression min", "hPa", min),
            ("Pression max", "hPa", max)]
# A grey row stands before the first measure of each group but the first
GROUPS = ("DJU chauffagiste", "Precipitations cumul", "Rafale maximale")
MONTHS = "janv. févr. mars avr. mai juin juil. août sept. oct. nov. déc.".split()

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "07486.csv"), newline="") as f:
    RECORDS = {}
    for record in csv.reader(f, delimiter=";"):
        RECORDS.setdefault(record[0], {})[int(record[1])] = record[2:]


def year_cell(aggregate, values):
    if not values:
        return ""
    return aggregate(values) if aggregate is total else round(aggregate(values), 1)


def page(year, months):
    rows = ["<tr><th></th>%s<th>%s</th></tr>" % ("".join("<th>%s</th>" % m for m in MONTHS), year)]
    for index, (name, unit, aggregate) in enumerate(MEASURES):
        if name in GROUPS:
            rows.append('<tr class="degrade-vertical-gris"><td></td><td></td></tr>')
        cells = [months.get(month, [""] * len(MEASURES))[index] for month in range(1, 13)]
        values = [float(cell) for cell in cells if cell]
        rows.append("<tr><td>%s</td>%s<td>%s</td></tr>" % (
            name, "".join("<td>%s</td>" % (cell + " " + unit if cell else "") for cell in cells),
            year_cell(aggregate, values)))
    return '<html><body><table id="tableau-releves">%s</table></body></html>' % "".join(rows)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        match = re.fullmatch(r"/climatologie/annee/(\d{4})/grenoble-st-geoirs/valeurs/07486\.html", self.path)
        if not match or match.group(1) not in RECORDS:
            self.send_error(404)
            return
        body = page(match.group(1), RECORDS[match.group(1)]).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
