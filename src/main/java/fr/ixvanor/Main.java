/*
 * Downloads yearly climate tables for one weather station from the infoclimat site for each year
 * from 2004 to 2015 and writes them to a semicolon-separated CSV file. main takes two arguments, a
 * flag choosing year or month granularity and an output path. It fills the static dataSet grid
 * with a header row plus one row per year or per month, then writes every row with CSVWriter. In
 * both modes each data row of a page becomes one CSV column, counted by rowCounter, so the label
 * arrays must follow the page's row order.
 */
package fr.ixvanor;

import com.opencsv.CSVWriter;

import java.io.FileWriter;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Main {
    /**
     * Inclusive bounds, so year mode builds 12 data rows and month mode 144.
     */
    private static final int YEAR_MIN = 2004;
    private static final int YEAR_MAX = 2015;

    /**
     * 22 labels, more than the page rows used in year mode, because three page rows each fill two
     * adjacent columns.
     */
    private static final String COLUMN_LABELS_YEAR[] = {"Date", "Temp max extreme", "Temp max moyenne", "Temp moyenne",
            "Temp mini moyenne", "Temp mini extreme", "Temp maxi minimale", "Temp mini maximale", "DJU chauffagiste total",
            "DJU chauffagiste moyen", "DJU climaticien total", "DJU climaticien moyen", "Ensoleillement total (h)",
            "Ensoleillement moyen (h)", "Precipitations cumul", "Precipitation max en 1j", "Precipitation max en 5j",
            "Precipitation moyenne", "Neige au sol max", "Rafale maximale", "Pression min", "Pression max"};

    /**
     * 19 labels: Date plus one per page row, since month mode never splits a row.
     */
    private static final String COLUMN_LABELS_MONTH[] = {"Date", "Temp max extreme", "Temp max moyenne", "Temp moyenne",
            "Temp mini moyenne", "Temp mini extreme", "Temp maxi minimale", "Temp mini maximale", "DJU chauffagiste",
            "DJU climaticien", "Ensoleillement (h)", "Precipitations cumul", "Precipitation max en 1j", "Precipitation max en 5j",
            "Precipitation moyenne", "Neige au sol max", "Rafale maximale", "Pression min", "Pression max"};

    /**
     * Filled by whichever granularity branch runs and then read by the CSV step; row 0 is the
     * label array itself.
     */
    private static String[][] dataSet;

    public static void main(String[] args) {
        String path = "";
        String granularity = "";
        // The base address can be overridden with the system property infoclimat.url.
        String url = System.getProperty("infoclimat.url", "https://www.infoclimat.fr");

        // Exactly two arguments are required; otherwise usage is printed and no file is written.
        if (args.length != 2) {
            System.out.println("Wrong arguments, use \"meteo_wrapper [OPTIONS] outputFilePath\"");
            System.out.println("\t- y : year granularity");
            System.out.println("\t- m : month granularity");
        } else {
            // Argument order is free: one starting with - or / is the flag minus its first
            // character, the other is the path, so "-y out.csv" gives granularity "y" and path
            // "out.csv".
            for (String arg : args) {
                if (arg.startsWith("-") || arg.startsWith("/")) {
                    granularity = arg.substring(1);
                } else {
                    path = arg;
                }
            }

            switch (granularity) {
                case "y":
                    System.out.println("#START WRAPPER " + YEAR_MIN + " - " + YEAR_MAX);
                    // 2015 - 2004 + 2 = 13 rows: the header plus one row per year.
                    dataSet = new String[YEAR_MAX - YEAR_MIN + 2][COLUMN_LABELS_YEAR.length];
                    dataSet[0] = COLUMN_LABELS_YEAR;

                    for (int year = YEAR_MIN; year <= YEAR_MAX; year++) {
                        try {
                            System.out.println("#RETRIEVE HTML YEAR: " + year);
                            Document doc = Jsoup.connect(url + "/climatologie/annee/" + String.valueOf(year) + "/grenoble-st-geoirs/valeurs/07486.html").get();
                            Element table = doc.getElementById("tableau-releves");
                            Elements rows = table.getElementsByTag("tr");

                            // Year 2004 lands in row 1 and 2015 in row 12.
                            dataSet[year - YEAR_MIN + 1][0] = String.valueOf(year);

                            // Target column, starting at 1 because column 0 holds the date.
                            int rowCounter = 1;
                            System.out.println("#STORING DATA");
                            for (Element row : rows) {
                                // Rows with this class and rows with at most one td cell are
                                // skipped and do not advance rowCounter.
                                if (!"degrade-vertical-gris".equals(row.className())) {
                                    Elements cols = row.getElementsByTag("td");

                                    if (cols.size() > 1) {
                                        // Reads td index 13, the cell after the twelve cells that
                                        // month mode reads.
                                        String text = cols.get(13).text();
                                        int spaceIndex = text.indexOf(" ");
                                        // Keeps the text before the first space, with "N/A" for an
                                        // empty cell; "12,5 xx" becomes "12.5" after the comma
                                        // swap.
                                        String data = "".equals(text) ? "N/A" : spaceIndex == -1 ? text : text.substring(0, spaceIndex);
                                        data = data.replace(',', '.');
                                        switch (rowCounter) {
                                            // These rows fill two columns: the first word, then
                                            // everything after the second space. For "A B C D",
                                            // column n gets "A" and column n+1 gets "C D", and the
                                            // increment below then moves past both.
                                            case 8:
                                            case 10:
                                            case 12:
                                                dataSet[year - YEAR_MIN + 1][rowCounter] = data;

                                                rowCounter++;

                                                text = text.substring(spaceIndex + 1);
                                                spaceIndex = text.indexOf(" ");

                                                data = text.substring(spaceIndex + 1);
                                                dataSet[year - YEAR_MIN + 1][rowCounter] = data;

                                                break;

                                            // The column labelled Neige au sol max uses "0"
                                            // instead of "N/A" for an empty cell and skips the
                                            // comma swap.
                                            case 18:
                                                data = "".equals(text) ? "0" : spaceIndex == -1 ? text : text.substring(0, spaceIndex);
                                                dataSet[year - YEAR_MIN + 1][rowCounter] = data;

                                                break;

                                            default:
                                                dataSet[year - YEAR_MIN + 1][rowCounter] = data;
                                                break;
                                        }

                                        rowCounter++;
                                    }


                                }
                            }
                        } catch (IOException e) {
                            // A failed download is printed and the loop moves on, leaving that
                            // year's row unfilled.
                            e.printStackTrace();
                        }
                    }

                    // Printed whether or not any year failed.
                    System.out.println("#WRAPPER SUCCESS");

                    break;
                case "m":
                    System.out.println("#START WRAPPER " + YEAR_MIN + " - " + YEAR_MAX);
                    // 12 years times 12 months plus the header gives 145 rows.
                    dataSet = new String[(YEAR_MAX - YEAR_MIN + 1) * 12 + 1][COLUMN_LABELS_MONTH.length];
                    dataSet[0] = COLUMN_LABELS_MONTH;

                    for (int year = YEAR_MIN; year <= YEAR_MAX; year++) {
                        try {
                            System.out.println("#RETRIEVE HTML YEAR: " + year);
                            Document doc = Jsoup.connect(url + "/climatologie/annee/" + String.valueOf(year) + "/grenoble-st-geoirs/valeurs/07486.html").get();
                            Element table = doc.getElementById("tableau-releves");
                            Elements rows = table.getElementsByTag("tr");

                            for (int i = 1; i <= 12; i++) {

                                // Zero-pads the month, so 3 in 2004 becomes "03/2004".
                                String date = String.valueOf(i).length() == 1 ? "0" + String.valueOf(i) : String.valueOf(i);
                                date += ("/" + year);

                                // Month i of a year goes to row (year - 2004) * 12 + i; March 2005
                                // lands in row 15.
                                dataSet[(year - YEAR_MIN) * 12 + i][0] = date;
                            }

                            int rowCounter = 1;
                            System.out.println("#STORING DATA");
                            for (Element row : rows) {
                                if (!"degrade-vertical-gris".equals(row.className())) {
                                    Elements cols = row.getElementsByTag("td");

                                    if (cols.size() > 1) {
                                        // Cells 1 to 12 hold the twelve months, and cell 0 is not
                                        // read; each month's value goes to its own CSV row but
                                        // into the same column.
                                        for (int colIndex = 1; colIndex < 13; colIndex++) {

                                            String text = cols.get(colIndex).text();
                                            int spaceIndex = text.indexOf(" ");
                                            String data = "".equals(text) ? "N/A" : spaceIndex == -1 ? text : text.substring(0, spaceIndex);
                                            data = data.replace(',', '.');

                                            switch (rowCounter) {

                                                // Matches the Neige au sol max column: an empty cell
                                                // gives "0", and the comma swap is skipped.
                                                case 15:
                                                    data = "".equals(text) ? "0" : spaceIndex == -1 ? text : text.substring(0, spaceIndex);
                                                    dataSet[(year - YEAR_MIN) * 12 + colIndex][rowCounter] = data;

                                                    break;

                                                default:
                                                    dataSet[(year - YEAR_MIN) * 12 + colIndex][rowCounter] = data;
                                                    break;
                                            }
                                        }
                                        // One page row fills one column across all twelve month
                                        // rows.
                                        rowCounter++;
                                    }
                                }
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    System.out.println("#WRAPPER SUCCESS");

                    break;
                // Any flag other than y or m ends up here.
                default:
                    System.out.println("Wrong arguments, use \"meteo_wrapper [OPTIONS] outputFilePath\"");
                    System.out.println("\t- y : year granularity");
                    System.out.println("\t- m : month granularity");
                    // No data set was built, nothing to write
                    return;
            }

            // Writing CSV file
            System.out.println("#CREATE CSV: " + path);

            CSVWriter writer = null;

            try {
                // Uses ';' as the field separator.
                writer = new CSVWriter(new FileWriter(path), ';');
                for (String[] data : dataSet) {
                    writer.writeNext(data);
                }
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Printed even if writing failed and the stack trace was shown.
            System.out.println("#CSV CREATION SUCCESSFUL");
        }
    }
}
