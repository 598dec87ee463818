/*
 * Builds R plotting scripts from a configuration of plot elements, runs them in an R session to
 * render an image file, and maps positions in that image back to the plotted data. Rplot owns the
 * session, a temporary command file and the output file. Construction starts a graphics device;
 * plot() sends the base plot, each element's command from its registered configurator, and a
 * legend; endDevice() executes the commands, reads axis coordinates from R and closes the device.
 * RPlotConfiguration holds the elements, limits and legend settings, plus the device and plot
 * coordinate ranges that getPlotCoords fills and that its conversion and selection methods need.
 * Once getBufferedImage() has stored the image in the configuration, clicks and rectangles given
 * in image pixels can be turned into the data objects under them, and Points colours can be
 * changed to highlight those objects. The main method renders sample plots of each element kind
 * chosen on the command line.
 */
package lmu.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import lmu.utils.plotting.Abline;
import lmu.utils.plotting.Axis;
import lmu.utils.plotting.Barplot;
import lmu.utils.plotting.BinnedHistogram;
import lmu.utils.plotting.Boxplot;
import lmu.utils.plotting.ContourPlot;
import lmu.utils.plotting.CumulativeHistogram;
import lmu.utils.plotting.DensityHistogram;
import lmu.utils.plotting.DensityScatter;
import lmu.utils.plotting.DensityScatter2;
import lmu.utils.plotting.ExplicitHistogram;
import lmu.utils.plotting.Histogram;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.LineSegments;
import lmu.utils.plotting.PlotConfiguration;
import lmu.utils.plotting.PlotElement;
import lmu.utils.plotting.PlotElement.PlotElementRConfigurator;
import lmu.utils.plotting.PointLabels;
import lmu.utils.plotting.Points;
import lmu.utils.plotting.Tree;

import org.jdom.Element;

/**
 * Each instance redirects its session's commands into its own temporary command file, and
 * endDevice puts back the settings the session had before.
 */
public class Rplot {

    public Rsession session;
    DEVICE dev;

    /**
     * Maps an element's exact runtime class to the configurator that writes its R code, reports
     * its ranges and fills its legend entries; the static block fills it once. Lookup uses
     * getClass(), so an element whose class has no entry, subclasses included, gets null.
     */
    static HashMap<Class, PlotElement.PlotElementRConfigurator> element2configurator;

    /**
     * Public and replaced wholesale in main between plots; startDevice and plot() read whichever
     * configuration is current at the time of the call.
     */
    public RPlotConfiguration config = new RPlotConfiguration();

    /**
     * Temporary R script that the session is pointed at while this plot is active;
     * savePlotCommandFile copies it and destroy deletes it.
     */
    public File plotCommands;

    /**
     * Session settings found in init, which endDevice puts back; if the saved status is null,
     * endDevice turns the command file off instead.
     */
    public Boolean savedUseCommandFileStatus;
    public File savedCommandFile;

    /**
     * Output file of the device started in init; it stays null only if init fails before creating
     * it.
     */
    File plot = null;

    Logger log = LogConfig.getLogger();

    public Rsession getSession() {
        return session;
    }

    /**
     * @return the config
     */
    public RPlotConfiguration getConfiguration() {
        return config;
    }


    /**
     * Adds R command generation, limit detection, legend building and image-to-plot coordinate
     * conversion to the generic configuration. The four coordinate pairs are null until
     * getPlotCoords fills them after a plot, and every conversion and selection method
     * dereferences them, so those methods only work after endDevice has run.
     */
    public static class RPlotConfiguration extends PlotConfiguration {

        Logger log = LogConfig.getLogger();

        /**
         * Axis ranges in plot units (my) and in device pixels (dev), each as (first, second). For
         * y, the pixel row in devyCoords.first matches the plot value in myyCoords.first, as the y
         * conversions below assume.
         */
        Pair<Double, Double> myxCoords = null;
        Pair<Double, Double> myyCoords = null;
        Pair<Double, Double> devxCoords = null;
        Pair<Double, Double> devyCoords = null;

        /**
         * Elements left out of the legend; addLegendToPlot also adds every element whose
         * showInLegend() is false, and nothing removes them again.
         */
        HashSet<PlotElement> ignoreForLegend = new HashSet<PlotElement>();

        /**
         * Last image loaded by Rplot.getBufferedImage; getTransformedRectangle draws selection
         * outlines onto it and throws while it is null.
         */
        BufferedImage bim = null;

        public void ignoreInLegend(PlotElement e) {
            ignoreForLegend.add(e);
        }

        /**
         * Fetches the numeric vector named uniqueName from the R session, registers it in the data
         * store under that same name, marks it as already present in R and returns the id that
         * addData assigns.
         */
        public int addLoadedNumericData(String uniqueName, Rsession session) {
            Vector<Double> data = session.getDoubleResult(uniqueName);
            int id = this.data.addData(data, uniqueName);
            this.data.setLoaded(uniqueName);
            return id;
        }

        @Override
        public String getLabelOptionString() {
            return String.format("xlab=%s, ylab=%s", Rsession.quote(xlabel), Rsession.quote(ylabel));
        }

        @Override
        public String getPlotOptionString() {

            // Missing limits are detected from the elements first; if no element reports a range
            // they stay null and R receives NULL, so it picks the range itself.
            if (xlimits == null) autoDetectXLimits();
            String xlim = xlimits == null ? "NULL" : "c(" + xlimits.getFirst() + "," + xlimits.getSecond() + ")";
            if (ylimits == null) autoDetectYLimits();
            String ylim = ylimits == null ? "NULL" : "c(" + ylimits.getFirst() + "," + ylimits.getSecond() + ")";
            // Both flags combine into one option: logX and logY give "xy", logY alone gives "y",
            // neither gives "".
            String log = logX ? "x" : "";
            log += logY ? "y" : "";

            // axes=FALSE suppresses R's default axes, because startPlot draws the configured axes
            // afterwards; las receives the id of the label rotation.
            return String.format("%s, xlim=%s, ylim=%s, main=%s, log=%s, axes=FALSE, frame.plot=%s, las=%s",
                    getLabelOptionString(),
                    xlim,
                    ylim,
                    Rsession.quote(title),
                    Rsession.quote(log),
                    Rsession.getRbool(frame),
                    getLabelRotation().getId()
            );
        }

        /**
         * Returns the opening R script: graphics parameters, then an empty plot(type="n") that
         * only sets up the coordinate system, labels and title, then the optional axis commands.
         * The element commands that Rplot.plot sends later draw into this coordinate system. The
         * scale is written with three decimals, so 1.5 becomes 1.500.
         */
        public String startPlot() {

            String command = String.format("par(mar=%s);\n" +
                            "par(cex=%2.3f);\n" +
                            "par(cex.lab=%s);\n" +
                            "plot(1, type=\"n\", %s);\n%s%s",
                    Rsession.c(CollectionIterator.getIterator(margins)),
                    scale,
                    labelsScale,
                    getPlotOptionString(),
                    xAxis == null ? "" : xAxis.getRPlotCommand() + ";\n",
                    yAxis == null ? "" : yAxis.getRPlotCommand());

            return command;
        }

        /**
         * Measures the widest of the strings in R and converts that width to margin lines. It
         * starts its own R session and opens a Cairo PNG device on a temporary file at the
         * configuration's size, so that strwidth has an open device to measure with; the session
         * is destroyed and the file deleted before the result is returned.
         */
        public static double getLabelWidthInMarginUnits(PlotConfiguration config, Collection<String> strings) {
            Rsession session = new Rsession();
            session.invokeCommand("library(Cairo)");
            File tmpf = FileUtils.createTmpFile(null, "emptydevice", ".R");
            String cmd = String.format("Cairo(file=\"%s\",type=\"%s\", width=%d, height=%d, bg=\"white\")",
                    Rsession.wescape(tmpf.getAbsolutePath()),
                    DEVICE.PNG.command,
                    config.getWidth(),
                    config.getHeight());
            session.invokeCommand(cmd);
            // Width in inches plus a quarter inch, times the first element of mar/mai, which is
            // lines per inch: a widest label of 1.0 inch at 5 lines per inch gives (1.0+0.25)*5 =
            // 6.25 lines.
            double width = session.getDoubleResult("(max(strwidth(" + Rsession.cString(strings) + ", units=\"inches\"))+.25)*(par(\"mar\")/par(\"mai\"))[1]").get(0);
            session.destroy();
            tmpf.delete();
            return width;
        }

        /**
         * Returns null for element classes without a registered configurator.
         */
        public PlotElement.PlotElementRConfigurator getPlotConfigurator(PlotElement pe) {
            return element2configurator.get(pe.getClass());
        }

        /**
         * Builds the R legend code. An optional source() of the legend script comes first; an
         * explicit legend command then replaces the generated call. Otherwise the configurators
         * fill per-parameter value arrays and entry names, and the legend entries of all shown
         * elements are numbered one after another.
         */
        private String addLegendToPlot() {
            String prefix = legendScript != null ? "source(\"" + Rsession.wescape(legendScript.getAbsolutePath()) + "\")\n" : "";
            // an explicitly given legend command replaces the generated legend
            if (legendCommand != null)
                return prefix + legendCommand;

            StringBuffer bf = new StringBuffer();


            // Filled by the configurators: each R legend() argument name maps to its array of
            // values, which is written out later as name=c(...).
            HashMap<String, String[]> parameter2settings = new HashMap<String, String[]>();

            int numbElements = 0;
            // Elements that want no legend entry go into the ignore set first, so that the
            // counting, configuring and naming loops below all skip the same elements.
            for (PlotElement pe : elements) {
                if (pe.showInLegend()) continue;
                ignoreForLegend.add(pe);
            }

            // The total is counted before any configurator runs, because configureLegend receives
            // it together with the element's starting offset.
            for (PlotElement pe : elements) {
                if (ignoreForLegend.contains(pe)) continue;
                PlotElementRConfigurator config = getPlotConfigurator(pe);
                numbElements += config.numberOfLegendElements(pe);
            }

            // i is the index of the element's first legend entry: an element with 2 entries
            // followed by one with 3 gets offsets 0 and 2, with numbElements 5.
            int i = 0;
            for (PlotElement pe : elements) {

                if (ignoreForLegend.contains(pe)) continue;

                PlotElementRConfigurator config = getPlotConfigurator(pe);
                config.configureLegend(pe, i, parameter2settings, numbElements);

                i += config.numberOfLegendElements(pe);
            }

            // Without a legend position, or with nothing to show in it (R's legend() fails on no
            // names), no legend() call is emitted, and only the optional source line is returned.
            if (legendpos != null && (numbElements > 0 || legendNames != null)) {
                bf.append("legend(" + Rsession.quote(legendpos) + ", ");

                if (legendNames == null) {
                    Vector<String> legendNamesTmp = new Vector<String>();

                    for (PlotElement pe : elements) {

                        if (ignoreForLegend.contains(pe)) continue;
                        PlotElementRConfigurator config = getPlotConfigurator(pe);
                        config.addLegendName(pe, legendNamesTmp);
                    }

                    // Names come from the configurators in element order, the same order in which
                    // the offsets above were assigned.
                    bf.append(Rsession.cString(legendNamesTmp));
                } else {
                    bf.append(Rsession.cString(legendNames));
                }

                // HashMap order is arbitrary, so the parameter arguments can appear in any order;
                // R matches them by name.
                for (String parameter : parameter2settings.keySet()) {
                    bf.append(", " + parameter + "=" + Rsession.c(parameter2settings.get(parameter)));
                }
                if (legendTitle != null) {
                    bf.append(", title=" + Rsession.quote(legendTitle));
                }
                if (erase_box_around_legend) {
                    bf.append(", bty=\"n\"");
                }
                bf.append(", bg=\"white\"");
                bf.append(")");

            }

            return prefix + bf.toString();
        }

        /**
         * Takes the smallest lower bound and the largest upper bound over all elements' x ranges,
         * computed for the current log setting: ranges (0,5) and (-1,3) give (-1,5). Elements that
         * return null are skipped, and if all of them do, xlimits becomes null.
         */
        public void autoDetectXLimits() {
            log.debug("autoDetectX");
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (PlotElement pe : elements) {
                PlotElementRConfigurator configurator = getPlotConfigurator(pe);
                Pair<Double, Double> p = configurator.getXplotRange(pe, isLogX());
                if (p == null) continue;
                if (min > p.getFirst()) min = p.getFirst();
                if (max < p.getSecond()) max = p.getSecond();
            }
            if (min != Double.POSITIVE_INFINITY) xlimits = new Pair<Double, Double>(min, max);
            else xlimits = null;
        }

        /**
         * Same procedure as autoDetectXLimits, for the y axis and the log y flag.
         */
        public void autoDetectYLimits() {
            log.debug("autoDetectY");
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (PlotElement pe : elements) {
                PlotElementRConfigurator configurator = getPlotConfigurator(pe);
                Pair<Double, Double> p = configurator.getYplotRange(pe, isLogY());
                if (p == null) continue;
                if (min > p.getFirst()) min = p.getFirst();
                if (max < p.getSecond()) max = p.getSecond();
            }
            if (min != Double.POSITIVE_INFINITY) ylimits = new Pair<Double, Double>(min, max);
            else ylimits = null;
        }

        /**
         * Limits that were set explicitly are returned unchanged; only missing ones trigger
         * detection.
         */
        @Override
        public Pair<Double, Double> getXlimits() {
            if (xlimits == null) autoDetectXLimits();
            return super.getXlimits();
        }

        @Override
        public Pair<Double, Double> getYlimits() {
            if (ylimits == null) autoDetectYLimits();
            return super.getYlimits();
        }

        /**
         * Collects the data objects of all elements in a HashSet, so an object shared by several
         * elements appears once and the order is lost.
         */
        public Collection<Object> getData() {
            HashSet<Object> data = new HashSet<Object>();
            for (PlotElement pe : elements) {
                if (pe.getData() != null) data.addAll(pe.getData());
            }
            return data;
        }

        /**
         * Same as getData, with the coordinate tuples of each element; elements returning null are
         * skipped.
         */
        public Collection<Tuple<Object>> getDataWithCoords() {

            HashSet<Tuple<Object>> data = new HashSet<Tuple<Object>>();
            for (PlotElement pe : elements) {
                Collection<Tuple<Object>> dataOfPE = pe.getDataWithCoordinates();
                log.debug("got tuples %s", dataOfPE == null ? null : dataOfPE.size());
                if (dataOfPE != null) {
                    data.addAll(dataOfPE);
                    log.debug("adding them, data has now %d", data.size());
                }
            }
            log.debug("data contains %d elements", data.size());
            return data;
        }

        /**
         * Converts a pixel x in the image to a plot x. Linear case: with myx=(0,10) and
         * devx=(100,500), pixel 300 gives 0+200/400*10 = 5. The log case applies the same fraction
         * to the base-logbase exponents of the limits: myx=(1,100) spans exponents 0 to 2, pixel
         * 300 is halfway, so the exponent is 1 and the result is 10.
         */
        public double getX(double imageX) {
            if (!isLogX()) {
                return myxCoords.getFirst() + (imageX - devxCoords.getFirst()) / (devxCoords.getSecond() - devxCoords.getFirst()) * (myxCoords.getSecond() - myxCoords.getFirst());
            } else {
                double relPosDev = (imageX - devxCoords.getFirst()) / (devxCoords.getSecond() - devxCoords.getFirst());
                double logImgRange = Math.log(myxCoords.getSecond()) / Math.log(logbase) - Math.log(myxCoords.getFirst()) / Math.log(logbase);
                double positionExponent = Math.log(myxCoords.getFirst()) / Math.log(logbase) + relPosDev * logImgRange;
                double position = Math.pow(logbase, positionExponent);
                log.debug("relative pos device: " + relPosDev);
                log.debug("limits in image: %.3f, %.3f -> range is %.3f", myxCoords.getFirst(), myxCoords.getSecond(), myxCoords.getSecond() - myxCoords.getFirst());
                log.debug("logged limits in image: %.3f, %.3f -> range is %.3f", Math.log(myxCoords.getFirst()) / Math.log(logbase), Math.log(myxCoords.getSecond()) / Math.log(logbase), logImgRange);
                log.debug("exponent of clicked position: " + positionExponent);
                log.debug("shift in image: " + position);


                return position;
            }
        }

        /**
         * Base used by getX and getY; getImageX and getImageY use natural logs, which give the
         * same fraction for any base.
         */
        double logbase = 10;

        /**
         * Inverse of getX, truncated to an int pixel: with myx=(0,10) and devx=(100,500), x=5
         * gives 100+0.5*400 = 300.
         */
        public int getImageX(double x) {
            log.debug("myCoords: " + myxCoords.getFirst() + "," + myxCoords.getSecond() + " devCoords: " + devxCoords.getFirst() + "," + devxCoords.getSecond());
            if (!isLogX()) {
                return (int) (devxCoords.getFirst() + (x - myxCoords.getFirst()) / (myxCoords.getSecond() - myxCoords.getFirst()) * (devxCoords.getSecond() - devxCoords.getFirst()));
            } else {
                // The log branch maps the exponent of x relative to the logged plot limits onto
                // the device range, so it is the inverse of the log branch of getX.
                return (int) (devxCoords.getFirst() + (Math.log(x) - Math.log(myxCoords.getFirst())) / (Math.log(myxCoords.getSecond()) - Math.log(myxCoords.getFirst())) * (devxCoords.getSecond() - devxCoords.getFirst()));
            }

        }

        /**
         * Pixel rows grow downward while plot y grows upward, hence the 1 minus the fraction. With
         * devy=(400,50) and myy=(0,10), row 400 gives 0, row 50 gives 10 and row 225 gives 5. On a
         * log axis the same fraction is applied to the exponents: with myy=(1,100), row 225 gives
         * 10.
         */
        public double getY(double imageY) {
            if (!isLogY()) {
                return myyCoords.getFirst() + (1 - (imageY - devyCoords.getSecond()) / (devyCoords.getFirst() - devyCoords.getSecond())) * (myyCoords.getSecond() - myyCoords.getFirst());
            } else {
                double relPosDev = (1 - (-imageY + devyCoords.getSecond()) / (devyCoords.getSecond() - devyCoords.getFirst()));
                double logImgRange = (Math.log(myyCoords.getSecond()) / Math.log(logbase)) - (Math.log(myyCoords.getFirst()) / Math.log(logbase));
                double positionExponent = (Math.log(myyCoords.getFirst()) / Math.log(logbase)) + relPosDev * logImgRange;
                double position = Math.pow(logbase, positionExponent);
                log.debug("relative pos device: " + relPosDev);
                log.debug("unlogged image range: " + logImgRange);
                log.debug("exponent of clicked position: " + positionExponent);
                log.debug("shift in image: " + position);

                return position;
            }

        }

        /**
         * With devy=(400,50) and myy=(0,10), y=5 gives 400+0.5*(50-400) = 225, the row that getY
         * maps back to 5; on a log axis with myy=(1,100), y=10 also gives row 225.
         */
        public int getImageY(double y) {
            // Inverts the y flip of getY. On a log y axis the exponents of the plot limits are
            // mapped onto the device range instead.
            if (isLogY())
                return (int) (devyCoords.getFirst() + (Math.log(y) - Math.log(myyCoords.getFirst())) / (Math.log(myyCoords.getSecond()) - Math.log(myyCoords.getFirst())) * (devyCoords.getSecond() - devyCoords.getFirst()));
            return (int) (devyCoords.getFirst() + (1 - (y - myyCoords.getSecond()) / (myyCoords.getFirst() - myyCoords.getSecond())) * (devyCoords.getSecond() - devyCoords.getFirst()));
        }


        /**
         * Puts two pixel corners, given in any order, into a rectangle by taking minimums and
         * absolute differences, converts it to plot coordinates and returns its bounding box. As a
         * side effect it outlines the pixel rectangle in red on the stored image, and it fails
         * when no image has been loaded.
         */
        private Shape getTransformedRectangle(Pair<Double, Double> corner1, Pair<Double, Double> corner2) {
            double left = Math.min(corner1.getFirst(), corner2.getFirst());
            double up = Math.min(corner1.getSecond(), corner2.getSecond());
            Rectangle2D rect = new Rectangle2D.Double(left, up, Math.abs(corner1.getFirst() - corner2.getFirst()), Math.abs(corner1.getSecond() - corner2.getSecond()));
            log.debug("measure of untranformed rectangle: " + rect.getBounds2D().getMinX() + ", " + rect.getBounds2D().getMaxX() + " || " + rect.getBounds2D().getMinY() + ", " + rect.getBounds2D().getMaxY());

            // Only the bounding box is returned; because the transform is just a scale plus a
            // translation, that box is exactly the transformed rectangle.
            Rectangle2D rectCoords = getTransformedShape(rect).getBounds2D();

            log.debug("measure of tranformed rectangle: " + rectCoords.getMinX() + ", " + rectCoords.getMaxX() + " || " + rectCoords.getMinY() + ", " + rectCoords.getMaxY());


            if (bim == null) ExceptionManager.throwRuntimeException("no BufferedImage drawn");
            // The graphics context is disposed right after drawing; the red outline stays in the
            // image's pixels.
            Graphics2D graphics = bim.createGraphics();
            graphics.setColor(Color.RED);
            graphics.draw(rect);
            graphics.dispose();

            return rectCoords;
        }

        /**
         * Applies the pixel-to-plot map as one affine transform: on each axis a point p becomes
         * myFirst + scale*(p - devFirst). The y scale is the negative of the plot range over
         * (devyFirst - devySecond); with devy=(400,50) and myy=(0,10) it is -10/350, so row 50
         * maps to 10 and row 400 maps to 0.
         */
        private Shape getTransformedShape(Shape s) {
            //maps device (image) coordinates to plot coordinates
            AffineTransform scaling = new AffineTransform();
            // AffineTransform concatenates, so the last call here acts first on a point: shift by
            // -devFirst, then scale, then shift by myFirst.
            scaling.translate(myxCoords.getFirst(), myyCoords.getFirst());
            log.debug("scale factor x:" + ((myxCoords.getSecond() - myxCoords.getFirst()) / (devxCoords.getSecond() - devxCoords.getFirst())));
            log.debug("scale factor y:" + (-(myyCoords.getSecond() - myyCoords.getFirst()) / (devyCoords.getFirst() - devyCoords.getSecond())));
            scaling.scale((myxCoords.getSecond() - myxCoords.getFirst()) / (devxCoords.getSecond() - devxCoords.getFirst()), -(myyCoords.getSecond() - myyCoords.getFirst()) / (devyCoords.getFirst() - devyCoords.getSecond()));
            scaling.translate(-devxCoords.getFirst(), -devyCoords.getFirst());

            return scaling.createTransformedShape(s);
        }


        /**
         * Selects the data of all elements inside a rectangle given by two pixel corners; results
         * are concatenated in element order into a Vector, so an object found in two elements
         * appears twice.
         */
        public Collection getDataInRectangle(Pair<Double, Double> corner1, Pair<Double, Double> corner2) {
            Shape rect = getTransformedRectangle(corner1, corner2);
            Vector selected = new Vector();
            for (PlotElement pe : elements) {
                Collection sel = pe.getDataAt(rect);
                if (sel != null) selected.addAll(sel);
            }
            return selected;
        }

        /**
         * Same selection, restricted to the given elements instead of all elements of the
         * configuration.
         */
        public Collection getDataInRectangle(Pair<Double, Double> corner1, Pair<Double, Double> corner2, PlotElement... elements) {
            Shape rect = getTransformedRectangle(corner1, corner2);
            Vector selected = new Vector();
            for (PlotElement pe : elements) {
                Collection sel = pe.getDataAt(rect);
                if (sel != null) selected.addAll(sel);
            }
            return selected;
        }

        /**
         * Selects data near a clicked pixel using a box that extends EPSILON times the device
         * range to each side: with EPSILON 0.01 and devx=(100,500) that is 4 pixels left and
         * right. epsilonY is negative when devyCoords runs from the bottom row to the top row,
         * which getTransformedRectangle tolerates because it takes minimums and absolute values.
         */
        public Collection getDataAt(Pair<Integer, Integer> point) {
            log.debug("clicked at : " + point.getFirst() + ", " + point.getSecond());
            double epsilonX = (devxCoords.getSecond() - devxCoords.getFirst()) * EPSILON;
            double epsilonY = (devyCoords.getSecond() - devyCoords.getFirst()) * EPSILON;

            Shape rect = getTransformedRectangle(new Pair<Double, Double>(point.getFirst() - epsilonX, (double) point.getSecond() - epsilonY), new Pair<Double, Double>(point.getFirst() + epsilonX, (double) point.getSecond() + epsilonY));
            log.debug("measure of tranformed rectangle: " + rect.getBounds2D().getMinX() + ", " + rect.getBounds2D().getMaxX() + " || " + rect.getBounds2D().getMinY() + ", " + rect.getBounds2D().getMaxY());

            Vector selected = new Vector();
            for (PlotElement pe : elements) {
                Collection sel = pe.getDataAt(rect);
                // Elements may return null for a shape, so nulls are skipped here.
                // getDataInRectangle skips them too.
                if (sel != null) selected.addAll(sel);
            }
            return selected;
        }


        /**
         * Selects data inside a shape given in image pixels, after mapping the shape to plot
         * coordinates; elements returning null are skipped.
         */
        public Collection getDataInShape(Shape shape) {
            return getDataInShape(shape, elements);
        }

        public Collection getDataInShape(Shape shape, PlotElement... elements) {
            return getDataInShape(shape, ObjectGetter.toVector(elements));
        }

        public Collection getDataInShape(Shape shape, Vector<PlotElement> elements) {
            Shape trans = getTransformedShape(shape);
            Vector selected = new Vector();
            for (PlotElement pe : elements) {
                Collection within = pe.getDataAt(trans);
                if (within == null) continue;
                selected.addAll(within);
            }
            return selected;
        }


        /**
         * Recolours every Points element that has data, so that objects in toColor get
         * highlightCol, and returns the colours those objects had, keyed by object. Points that
         * are not in toColor but still carry highlightCol get their colour from prevColors, or
         * from the element's first colour when prevColors has no entry for them.
         */
        public HashMap<Object, Color> colorObjects(Collection<Object> toColor, Color highlightCol, HashMap<Object, Color> prevColors) {
            HashMap<Object, Color> old_colors = new HashMap<Object, Color>();
            // Serves as a lookup set; only its keys are tested.
            HashMap<Object, Integer> toColLookup = new HashMap<Object, Integer>();

            int j = 0;
            for (Object o : toColor) {
                toColLookup.put(o, j);
                j++;
            }

            for (PlotElement pe : elements) {
                if (pe instanceof Points && pe.getData() != null) {
                    Vector data = (Vector) pe.getData();

                    Vector<Color> colors = pe.getColor();

                    // Per-point colours count as set only when there is exactly one colour per
                    // data object; otherwise the list is rebuilt from a single base colour. For a
                    // single red colour and 3 points, colorsSet is false, so the list is cleared
                    // and refilled with the highlight colour or red for each point.
                    boolean colorsSet = colors.size() == data.size();
                    Color default_bg = colors.size() > 0 ? colors.get(0) : Color.black;

                    if (!colorsSet) {
                        // With no colours at all, colorsSet is false only when the data is also
                        // non-empty, and then black is used as the background.
                        default_bg = colors.size() > 0 ? colors.get(0) : Color.black;
                        colors.clear();
                    }

                    // Colours are rebuilt by position, so the colour list stays aligned with the
                    // data vector index by index.
                    for (int i = 0; i < data.size(); i++) {
                        Object o = data.get(i);
                        if (!colorsSet) {
                            if (toColLookup.containsKey(o)) {
                                old_colors.put(o, default_bg);
                                colors.add(highlightCol);
                            } else {
                                Color bg = prevColors.containsKey(o) ? prevColors.get(o) : default_bg;
                                colors.add(bg);
                            }
                        } else {
                            //already set, find the colors and change to highlight Color
                            if (toColLookup.containsKey(o)) {
                                Color old = prevColors.containsKey(o) ? prevColors.get(o) : colors.get(i);
                                old_colors.put(o, old);
                                colors.set(i, highlightCol);
                            } else {
                                // Identity comparison: only the very Color instance passed as
                                // highlightCol counts as highlighted, not another Color with the
                                // same value.
                                if (colors.get(i) == highlightCol) {
                                    Color bg = prevColors.containsKey(o) ? prevColors.get(o) : default_bg;
                                    colors.set(i, bg);
                                }
                            }
                        }
                    }

                    // The changed list is handed back explicitly, whether or not getColor returned
                    // the element's own list.
                    pe.setColor(colors);
                }

            }
            return old_colors;
        }
    }

    /**
     * Fraction of the device range that getDataAt uses as its click tolerance; it is static, so
     * setEPSILON on any instance changes it for all instances.
     */
    public static double EPSILON = .01;


    public Rplot() {
        this(new RPlotConfiguration(), DEVICE.PNG);
    }

    public Rplot(RPlotConfiguration config) {
        this(config, DEVICE.PNG);
    }

    public Rplot(RPlotConfiguration config, Rsession session) {
        this(config, DEVICE.PNG, session);
    }

    public Rplot(RPlotConfiguration config, DEVICE dev) {
        this(config, dev, null);
    }

    /**
     * Every other constructor ends here; a null session makes init create a new one that writes to
     * a command file.
     */
    public Rplot(RPlotConfiguration config, DEVICE dev, Rsession session) {
        this.dev = dev;
        this.config = config;
        this.session = session;
        // This is a static field, so every construction changes the default for the whole Rsession
        // class.
        Rsession.default_timeout = -1;

        init();

    }


    /**
     * Order matters: the session must exist before its command-file settings are saved, and it is
     * then pointed at this plot's own temporary file before the device start command is issued.
     * For a session created here the saved status is true, because it was just enabled.
     */
    private void init() {
        try {
            if (session == null) {
                session = new Rsession();
                session.setUseCommandFile(true);
            }
            plotCommands = File.createTempFile("plotCommand", ".R");
            plotCommands.deleteOnExit();
            savedUseCommandFileStatus = session != null ? session.useCommandFile : null;
            savedCommandFile = session != null ? session.commandFile : null;
            session.useCommandFile = true;
            session.commandFile = this.plotCommands;

            // devActive is still false during construction, so a fresh Rplot always starts a
            // device on a temporary file whose extension is the device suffix, for example a .png
            // file.
            if (!devActive) {
                plot = File.createTempFile("plot", "." + dev.suffix);
                plot.deleteOnExit();
                log.debug("start new plot device to " + plot.getAbsolutePath());
                startDevice(dev, plot);
            }

        } catch (IOException e) {
            ExceptionManager.throwRuntimeException("error while initing Rplot: ", e);
        }
    }

    /**
     * Copies the R script written so far to the target, overwriting an existing file; a failed
     * copy becomes a runtime exception.
     */
    public void savePlotCommandFile(File toSaveTo) {
        try {
            Files.copy(plotCommands.toPath(), toSaveTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            ExceptionManager.throwRuntimeException("unable to copy file " + plotCommands.getAbsolutePath() + " to " + toSaveTo.getAbsolutePath());
        }
    }

    /**
     * Reads r.config, located through ConfigFileGetter relative to Rsession, and resolves the
     * named entry to a file with Rsession.getPath; any failure is rethrown as a runtime exception
     * naming the parameter.
     */
    public static File getConfigParam(String paramName) {
        File param = null;
        try {
            File cfile = ConfigFileGetter.getConfigFile(Rsession.class, "r.config");

            Properties p = new Properties();
            p.load(new FileReader(cfile));
            param = Rsession.getPath(p, paramName, cfile, false);

        } catch (Exception e) {
            ExceptionManager.throwRuntimeException("unable to get parameter " + paramName + " from config file", e);
        }
        return param;
    }

    /**
     * R script that is sourced before getAxesCoordinates() is called; it is looked up from
     * r.config once and then shared by all instances.
     */
    static File utilsScript = null;

    /**
     * Sources the helper script and parses the printed list returned by getAxesCoordinates() into
     * the four coordinate pairs of the configuration. Each name line such as $dev.x is followed by
     * a value line like "[1] 59 420"; splitting on spaces makes element 0 the index marker, so
     * elements 1 and 2 are the bounds, here (59, 420).
     */
    public void getPlotCoords() {

        if (utilsScript == null) {

            utilsScript = getConfigParam("utilsScript");


        }
        if (utilsScript == null || !utilsScript.exists())
            throw new RuntimeException("cannot find utils script: " + (utilsScript == null ? "<not set at all>" : utilsScript.getAbsolutePath()));

        session.invokeCommand("source(\"" + session.wescape(utilsScript.getAbsolutePath()) + "\")", true, false);
        String coordsRes = session.invokeCommand("getAxesCoordinates()", true, false);

        String[] lines = coordsRes.split("\n");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (!line.startsWith("$"))
                continue;

            // The index is advanced here to consume the value line, so the outer loop resumes
            // after it.
            i++;
            String[] coords = Pattern.compile(" +").split(lines[i]);
            if (line.startsWith("$my.x")) {
                config.myxCoords = new Pair<Double, Double>(Rsession.getRdouble(coords[1]), Rsession.getRdouble(coords[2]));
            } else if (line.startsWith("$my.y")) {
                config.myyCoords = new Pair<Double, Double>(Rsession.getRdouble(coords[1]), Rsession.getRdouble(coords[2]));
            } else if (line.startsWith("$dev.x")) {
                config.devxCoords = new Pair<Double, Double>(Rsession.getRdouble(coords[1]), Rsession.getRdouble(coords[2]));
            } else if (line.startsWith("$dev.y")) {
                config.devyCoords = new Pair<Double, Double>(Rsession.getRdouble(coords[1]), Rsession.getRdouble(coords[2]));
            }
        }
    }

    /**
     * Builds a plot from an XML file: the root attributes xlab and ylab (defaulting to "x" and
     * "y") and logX/logY set the labels and the scales. Each plotelement child of type points
     * becomes a Points element over the named x and y columns of the table; other types are
     * ignored. A null table is only logged.
     */
    public static Rplot createPlotFromConfig(File config, DataTable dt) {
        Logger log = LogConfig.getLogger();

        if(dt==null)
            log.info("table null");

        Rplot plot = new Rplot();
        Element e = XMLUtils.getRootElement(config);


        plot.config.setXlabel(XMLUtils.getAttrib(e, "xlab", "x", false));
        plot.config.setYlabel(XMLUtils.getAttrib(e, "ylab", "y", false));
        plot.config.setLogX(XMLUtils.getBooleanAttrib(e, "logX", false));
        plot.config.setLogY(XMLUtils.getBooleanAttrib(e, "logY", false));

        for (Object o : e.getChildren("plotelement")) {
            Element peDef = (Element)o;
            String type = peDef.getAttributeValue("type");
            String xColumn = peDef.getAttributeValue("x");
            String yColumn = peDef.getAttributeValue("y");
            if (type.equals("points")) {
                // The optional data attribute names a column holding the objects behind the
                // points; without it, the table's data field is used.
                Vector<Object> data = peDef.getAttribute("data") != null ? dt.getColumn(peDef.getAttributeValue("data"),false):(Vector)dt.data;
                Points pe = new Points("points", plot.config,dt.getColumn(xColumn,false), dt.getColumn(yColumn,false), data);
            }
        }

        return plot;
    }

    public void setEPSILON(double eps) {
        EPSILON = eps;
    }

    /**
     * Output formats: command is the R device function used without Cairo, suffix is the file
     * extension and Cairo type, and inches tells whether that function takes sizes in inches
     * rather than pixels. EPS puts setEPS() before postscript, so the sent call becomes
     * setEPS();postscript("file", ...).
     */
    public enum DEVICE {

        PNG("png", false), PDF("pdf", true), PS("postscript", "ps", true), EPS("setEPS();postscript", "ps", true);

        public String command, suffix;

        public boolean inches;

        DEVICE(String command, boolean inches) {
            this.command = command;
            this.inches = inches;
            this.suffix = command;
            // Registers each constant under its command string, which DEVICE.get looks up; main
            // passes in the dev option, "png" by default.
            EnumGetter.add(command, this);
        }


        DEVICE(String command, String suffix, boolean inches) {
            this(command, inches);
            this.suffix = suffix;
        }

        public static DEVICE get(String command) {
            return (DEVICE) EnumGetter.get(command);
        }

        /**
         * Pixels per inch used by getUnitForDev: 720 pixels become 10 for PDF and stay 720 for
         * PNG.
         */
        public int ppi = 72;

        public double getUnitForDev(double px) {
            if (inches) return px / ppi;
            return px;
        }
    }

    /**
     * Returns the two commands of the Cairo branch of startDevice without running them.
     */
    public Vector<String> getDeviceStartCommands(DEVICE dev, File f) {
        return
                ObjectGetter.toVector("library(Cairo)",
                        String.format("Cairo(file=\"%s\",type=\"%s\", width=%d, height=%d, dpi=%d, bg=\"white\")",
                                session.wescape(f.getAbsolutePath()),
                                dev.suffix,
                                config.getWidth(),
                                config.getHeight(),
                                config.getDpi()));
    }

    /**
     * True between startDevice and endDevice; init and plot() start a device only while it is
     * false.
     */
    boolean devActive = false;

    /**
     * Opens the R graphics device that writes to f, after clearing the session's command file. If
     * r.config sets GDD to true, Cairo is used with pixel sizes and dpi; otherwise dev.command is
     * called with sizes converted by getUnitForDev, so a 720-pixel-wide pdf gets width=10. The
     * coordinate pairs are reset so that values from an earlier plot cannot be used before
     * endDevice reads new ones.
     */
    private void startDevice(DEVICE dev, File f) {
        session.clearCommandFile();
        log.debug("starting device with width: " + config.getWidth());
        try {
            File cfile = ConfigFileGetter.getConfigFile(Rsession.class, "r.config");

            Properties p = new Properties();
            p.load(new FileReader(cfile));

            if (Boolean.parseBoolean(p.getProperty("GDD", "false"))) {
                session.invokeCommand("library(Cairo)", true, true);
                String cmd = String.format("Cairo(file=\"%s\",type=\"%s\", width=%d, height=%d, dpi=%d, bg=\"white\")",
                        session.wescape(f.getAbsolutePath()),
                        dev.suffix,
                        config.getWidth(),
                        config.getHeight(),
                        config.getDpi());

                session.invokeCommand(cmd, true, true);
            } else
                session.invokeCommand(dev.command + "(\"" + session.wescape(f.getAbsolutePath()) + "\", width=" + dev.getUnitForDev(config.getWidth()) + ",, height=" + dev.getUnitForDev(config.getHeight()) + ")", true, true);

        } catch (ConfigFileGetter.ConfigFileNotFound e) {
            ExceptionManager.throwRuntimeException("R config file r.config not found");
        } catch (IOException e) {
            ExceptionManager.throwRuntimeException("unable to read R config file r.config");
        }

        config.myxCoords = null;
        config.myyCoords = null;
        config.devxCoords = null;
        config.devyCoords = null;

        devActive = true;
    }


    /**
     * Finishes the plot: if the session collects commands in a file, that file is executed now,
     * then the axis coordinates are read while the device is still open, and dev.off() closes it.
     * Afterwards the session's command file settings are put back. A second call skips the device
     * part but restores the settings again.
     */
    public void endDevice() {
        if (devActive) {
            try {
                if(session.useCommandFile)
                    session.executeCommandFile();
            } catch (Rsession.TimeoutException te) {
                // The timeout is turned into a runtime exception that does not carry the original
                // exception as its cause.
                throw new RuntimeException("timeout while plotting");
            }
            getPlotCoords();
            session.invokeCommand("dev.off()", false);
        }
        if (savedUseCommandFileStatus != null) {
            session.setUseCommandFile(savedUseCommandFileStatus);
            session.commandFile = savedCommandFile;
        } else {
            session.setUseCommandFile(false);

        }
        devActive = false;
    }


    /**
     * Closes the device first, so the returned file holds the finished plot; it is still the
     * temporary file that destroy or the exit of the JVM deletes.
     */
    public File getPlotFile() {
        endDevice();
        log.debug("will create plot from : " + plot.getAbsolutePath() + " size: " + plot.length());
        return plot;
    }

    /**
     * Copies the finished output, after endDevice, to the given path.
     */
    public void savePlotTo(File path) {
        FileUtils.copy(getPlotFile(), path);
    }

    public BufferedImage getBufferedImage(boolean terminate) {
        return getBufferedImage(terminate, false);
    }

    /**
     * Closes the device and loads the output as an image, storing it in the configuration so that
     * selections can draw onto it. An empty file yields null and is deleted. With terminate, the
     * session is destroyed on every path and the file is deleted unless reading fails. ImageIO
     * returns null for formats it has no reader for, such as PDF, which ends in an exception.
     */
    public BufferedImage getBufferedImage(boolean terminate, boolean updateAxes) {
        endDevice();
        log.debug("will create plot from : " + plot.getAbsolutePath() + " size: " + plot.length());
        if (plot.length() == 0) {
            if (terminate) session.destroy();
            plot.delete();
            return null;
        }
        try {

            BufferedImage im = ImageIO.read(plot);
            if (im == null)
                ExceptionManager.throwRuntimeException("loaded image is null: file size: " + plot.length());
            config.bim = im;
            if (terminate) {
                plot.delete();
                session.destroy();
            }
            return im;
        } catch (Exception e) {
            if (terminate) session.destroy();
            // The exception for a null image, thrown inside the try, is also caught here and
            // wrapped.
            throw new RuntimeException("error while reading image from " + plot.getAbsolutePath() + " " + e.getMessage(), e);
        }
    }

    public BufferedImage getBufferedImage() {
        return getBufferedImage(false);
    }

    /**
     * Releases the session and the temporary files when the object is garbage-collected.
     */
    @Override
    public void finalize() {
        destroy();
    }

    /**
     * Shuts the session down and removes the output file and the command file.
     */
    public void destroy() {
        session.destroy(false);
        if (plot != null)
            plot.delete();
        plotCommands.delete();

    }

    /**
     * The codes are R's pch point symbol numbers.
     */
    public enum R_POINT_STYLE {
        SQUARE(0), CIRCLE(1), TRIANGLE(2), PLUS(3), X(4), DIAMOND(5), TRIANGLE2(6), CROSSED_SQUARE(7), STAR(8), FULL_CYCLE(16), FULL_SQUARE(15);

        public int code;

        private R_POINT_STYLE(int code) {
            this.code = code;
        }
    }


    /**
     * Sends a raw R plot() call built from the given expressions, bypassing the configuration:
     * ("a", "b", "col=2") sends plot(a, b, col=2).
     */
    public void plot(String expr_x, String expr_y, String parameter) {
        session.invokeCommand("plot(" + expr_x + ", " + expr_y + ", " + parameter + ")");
    }

    /**
     * Commands captured by the last plot() call while command buffering was on; null otherwise.
     */
    Vector<String> current_buffer = null;

    public void setSaveCommandBuffer(boolean b) {
        save_commands = b;
    }

    boolean save_commands = false;

    /**
     * Renders the configuration into the active device in a fixed order: the base plot with its
     * axes, then each element in list order, so later elements draw over earlier ones, then the
     * legend. save is passed on to every configurator's getCommand, and an empty element list
     * throws.
     */
    public void plot(boolean save) {

        if (config.elements.size() == 0)
            ExceptionManager.throwRuntimeException("no PlotElements to plot");

        // A log-scaled Barplot switches the whole plot to log y before startPlot builds its
        // options, because the log setting and the limits go into the base plot() call.
        for (PlotElement pe : config.elements) {
            if (pe instanceof Barplot) {
                Barplot bar = (Barplot) pe;
                if (bar.isLogY()) {
                    config.setLogY(true);
                }
            }

        }
        // A restart writes to the same plot file chosen in init.
        if (!devActive) {
            log.debug("start device");
            startDevice(dev, plot);
        } else {
            log.debug("device already active");
        }

        // Buffering is switched on before the first command of this plot, so the buffer read at
        // the end holds the base plot, the elements and the legend.
        if (save_commands) session.activateCommandBuffer(save_commands);

        session.invokeCommand(config.startPlot(), true, true);

        log.debug("invoking start plot for " + session.hashCode());

        for (PlotElement pe : config.elements) {
            PlotElementRConfigurator configurator = element2configurator.get(pe.getClass());
            session.invokeCommand(configurator.getCommand(pe, save), true, true);
        }

        // The legend is sent last, after all elements have been drawn.
        session.invokeCommand(config.addLegendToPlot(), true, true);

        if (save_commands) current_buffer = session.getCommandBuffer();
    }

    public Vector<String> getCommandBuffer() {
        return current_buffer;
    }


    /**
     * Draws a curve over the current plot (add=T), so it has to follow plot(): ("sin(x)", "col=2")
     * sends curve(sin(x), add=T, col=2).
     */
    public void addFunction(String function_of_x, String parameters) {

        session.invokeCommand("curve(" + function_of_x + ", add=T, " + parameters + ")", true);
    }

    static {
        // Histogram and BinnedHistogram share a single configurator instance; every element class
        // drawn by plot() needs an entry here.
        element2configurator = new HashMap<Class, PlotElement.PlotElementRConfigurator>();

        element2configurator.put(Line.class, new Line.RLineConfigurator());
        element2configurator.put(Points.class, new Points.RPointConfigurator());
        BinnedHistogram.RHistogramConfigurator histConfig = new BinnedHistogram.RHistogramConfigurator();
        element2configurator.put(BinnedHistogram.class, histConfig);
        element2configurator.put(Histogram.class, histConfig);
        element2configurator.put(CumulativeHistogram.class, new CumulativeHistogram.RcumHistConfigurator());
        element2configurator.put(Barplot.class, new Barplot.RBarplotConfigurator());
        element2configurator.put(Boxplot.class, new Boxplot.RBoxplotConfigurator());
        element2configurator.put(ExplicitHistogram.class, new ExplicitHistogram.RExplicitHistConfigurator());
        element2configurator.put(PointLabels.class, new PointLabels.RPointLabelsConfigurator());
        element2configurator.put(DensityScatter.class, new DensityScatter.RDensityScatterConfigurator());
        element2configurator.put(DensityScatter2.class, new DensityScatter2.RDensityScatter2Configurator());
        element2configurator.put(ContourPlot.class, new ContourPlot.ContourPlotConfigurator());
        element2configurator.put(Abline.class, new Abline.RAblineConfigurator());
        element2configurator.put(Tree.class, new Tree.RTreeConfigurator());
        element2configurator.put(LineSegments.class, new LineSegments.RLineSegmentsConfigurator());
        element2configurator.put(DensityHistogram.class, new DensityHistogram.RDensityHistogramConfigurator());
    }


    /**
     * When set, addLegendToPlot puts a source() of this file before the legend code, including
     * before an explicit legend command.
     */
    static File legendScript = null;


    /**
     * Renders sample plots for the chosen switches into files named outPrefix, plus a kind and the
     * dev value as extension, then exits; "all" covers scatter, barplot, tree, boxplot and hist,
     * but not hexbin or combined.
     */
    public static void main(String[] args) {

        SimpleOptionParser cmd = new SimpleOptionParser(
                "dev",
                "outPrefix",
                "numbPoints",
                "barplot",
                "boxplot",
                "hist",
                "scatter",
                "hexbin",
                "tree",
                "combined",
                "all"
        );
        cmd.setSwitches(
                "barplot",
                "boxplot",
                "hist",
                "scatter",
                "hexbin",
                "tree",
                "combined",
                "all");
        cmd.setDefault("dev", "png");
        cmd.setDefault("numbPoints", "100");
        LogConfig lc = new LogConfig();
        lc.suppressLongHelp(true);

        if (!OptionParser.parseParams(args, true, true, true, cmd, lc))
            return;


        Logger log = LogConfig.getLogger();


        // Sample data: a first point (1, 2) named testone, then numbPoints random points in [0,1)
        // named by the letters a to j in turn, so with 100 points each letter is used ten times.
        Vector<Double> x = new Vector<Double>();
        Vector<Double> y = new Vector<Double>();
        Vector<Integer> xInt = new Vector<Integer>();
        xInt.add(1);
        xInt.add(0);

        Vector<String> data = new Vector<String>();

        x.add(1.0);
        y.add(2.0);
        data.add("testone");

        String[] letters = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};

        for (int i = 0; i < cmd.getInt("numbPoints"); i++) {
            x.add(Math.random());
            y.add(Math.random());
            data.add(letters[i % letters.length]);
        }


        if (cmd.isSet("all") || cmd.isSet("scatter")) {
            log.info("test scatter");

            RPlotConfiguration linesAndPoints = new RPlotConfiguration();
            Line line = new Line("test line 1", linesAndPoints, data, x, y);

            line.setColor(Color.cyan);
            line.setStyle(Line.STYLE.DASHED);
            line.setWidth(2);

            // Uses the names under which the line registered its data, so both elements refer to
            // the same data series.
            Points two = new Points("test point 2", linesAndPoints, line.getDataName(), line.getXname(), line.getYname(), Color.magenta, Points.STYLE.BOX, .5);
            Points three = new Points("test int points", linesAndPoints, xInt, xInt, null);

            linesAndPoints.configureLegend("topleft");
            Rplot plot = new Rplot(linesAndPoints);

            // startDevice is called directly so that the output goes to the named file instead of
            // the temporary file opened by the constructor.
            plot.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "Lines." + cmd.getValue("dev")));
            plot.plot(true);
            plot.endDevice();
            plot.destroy();
        }


        if (cmd.isSet("hexbin")) {
            log.info("test hexbin");

            RPlotConfiguration hexbin = new RPlotConfiguration();
            hexbin.addPlotElement(new DensityScatter("hexbin", hexbin, data.iterator(), x.iterator(), y.iterator()).setXbins(10));
            Rplot plot = new Rplot(hexbin);
            // The labels are set after the Rplot was created and still take effect, because plot()
            // reads the configuration when it is called.
            hexbin.setXlabel("test x");
            hexbin.setYlabel("test y");

            plot.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "hexbin." + cmd.getValue("dev")));
            plot.plot(true);
            plot.endDevice();
        }

        if (cmd.isSet("all") || cmd.isSet("barplot")) {
            log.info("test barplot");

            Collection<Pair<Pair<String, String>, Object>> bars = new Vector<Pair<Pair<String, String>, Object>>();

            bars.add(new Pair<Pair<String, String>, Object>(new Pair<String, String>("alajdfhksdjfhlajh", "1"), 5));
            bars.add(new Pair<Pair<String, String>, Object>(new Pair<String, String>("a", "2"), 2));
            bars.add(new Pair<Pair<String, String>, Object>(new Pair<String, String>("a", "3"), 3));
            bars.add(new Pair<Pair<String, String>, Object>(new Pair<String, String>("b", "1"), 4));
            bars.add(new Pair<Pair<String, String>, Object>(new Pair<String, String>("b", "2"), 1));
            bars.add(new Pair<Pair<String, String>, Object>(new Pair<String, String>("b", "3"), 5));


            RPlotConfiguration barplot = new RPlotConfiguration();
            Barplot bar = new Barplot(null, barplot, bars, true, true, new int[]{1, 2, 3}, true, Color.RED, Color.YELLOW);
            // Log y is set on the configuration here; plot() would also set it from a log-scaled
            // Barplot.
            barplot.setLogY(true);


            Vector<Double> vs = new Vector<Double>();
            vs.add(1.);
            vs.add(2.);
            vs.add(3.);
            new Abline("abline", barplot, vs, new Vector<Double>(), null, null).setColor(Color.red);
            bar.setLabelRotation(PlotConfiguration.LABEL_ROTATION.VERTICAL);
            bar.autoAdjustBottomMargin(barplot);
            barplot.configureLegend("topleft");


            Rplot plot = new Rplot(barplot);

            plot.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "barplot." + cmd.getValue("dev")));
            plot.plot(false);
            plot.endDevice();
        }

        if (cmd.isSet("all") || cmd.isSet("barplot")) {
            log.info("test barplot");

            Vector<String> bars = new Vector<String>();

            bars.add("a_1");
            bars.add("a_2");
            bars.add("a_3");
            bars.add("a_4");
            bars.add("b_4");
            bars.add("b_5");

            Iterator<Color> cit = ColorManager.getColorIterator();

            RPlotConfiguration barplot = new RPlotConfiguration();

            // The two lambdas map each bar to itself and to a random value below 20, and each bar
            // takes the next colour from the iterator.
            Barplot.createBuilder("bar", barplot, bars, n -> n, n-> 20*Math.random())
            .setColors(ObjectGetter.map(bars,b->cit.next())).compile();

            barplot.configureLegend("topleft");
            Rplot plot = new Rplot(barplot);

            plot.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "barplotSingle." + cmd.getValue("dev")));
            plot.plot(false);
            plot.endDevice();
        }


        if (cmd.isSet("all") || cmd.isSet("tree")) {
            log.info("test tree");

            String newick = "(Marchantia:0.033817,(Lycopodium:0.040281,((Equisetum:0.048533,Osmunda:0.033640,Asplenium:0.036526):0.011806,(((Cycas:0.009460,Zamia:0.018847):0.005021,Ginkgo:0.014702,((Pinus:0.021500,(Podocarpac:0.015649,Taxus:0.021081):0.006473):0.002448,(Ephedra:0.029965,(Welwitsch:0.011298,Gnetum:0.014165):0.006883):0.016663):0.006309):0.010855,(Nymphaea:0.016835,(Saururus:0.019902,Chloranth:0.020151,((Araceae:0.020003,(Palmae:0.006005,Oryza:0.031555):0.002933):0.007654,Acorus:0.038488):0.007844,(Calycanth:0.013524,Lauraceae:0.035902):0.004656,((Magnolia:0.015119,Drimys:0.010172):0.005117,(Ranunculus:0.029027,(Nelumbo:0.006180,Platanus:0.002347):0.003958,(Buxaceae:0.013294,(Pisum:0.035675,(Fagus:0.009848,Carya:0.008236):0.001459):0.001994,(Ericaceae:0.019136,Solanaceae:0.041396):0.002619):0.004803):0.006457):0.002918):0.007348,Austrobail:0.019265,Amborella:0.019263):0.003527):0.021625):0.012469):0.019372);";
            RPlotConfiguration conf = new RPlotConfiguration();
            conf.setScale(1.5);
            new Tree("tree", conf, newick);

            Rplot plot = new Rplot(conf);
            plot.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "tree." + cmd.getValue("dev")));
            plot.plot(false);

            plot.endDevice();
        }

        if (cmd.isSet("combined")) {
            log.info("test tree combined");

            String newick = "(Marchantia:0.033817,(Lycopodium:0.040281,((Equisetum:0.048533,Osmunda:0.033640,Asplenium:0.036526):0.011806,(((Cycas:0.009460,Zamia:0.018847):0.005021,Ginkgo:0.014702,((Pinus:0.021500,(Podocarpac:0.015649,Taxus:0.021081):0.006473):0.002448,(Ephedra:0.029965,(Welwitsch:0.011298,Gnetum:0.014165):0.006883):0.016663):0.006309):0.010855,(Nymphaea:0.016835,(Saururus:0.019902,Chloranth:0.020151,((Araceae:0.020003,(Palmae:0.006005,Oryza:0.031555):0.002933):0.007654,Acorus:0.038488):0.007844,(Calycanth:0.013524,Lauraceae:0.035902):0.004656,((Magnolia:0.015119,Drimys:0.010172):0.005117,(Ranunculus:0.029027,(Nelumbo:0.006180,Platanus:0.002347):0.003958,(Buxaceae:0.013294,(Pisum:0.035675,(Fagus:0.009848,Carya:0.008236):0.001459):0.001994,(Ericaceae:0.019136,Solanaceae:0.041396):0.002619):0.004803):0.006457):0.002918):0.007348,Austrobail:0.019265,Amborella:0.019263):0.003527):0.021625):0.012469):0.019372);";
            RPlotConfiguration confTree = new RPlotConfiguration();
            Tree tree = new Tree("tree", confTree, newick);

            Vector<Pair<Pair<String, String>, Object>> matrix = new Vector<Pair<Pair<String, String>, Object>>();

            // 37 groups, each with three measurements drawn at random from [0,10).
            for (int i = 1; i <= 37; i++) {
                matrix.add(new Pair<Pair<String, String>, Object>(new Pair("meas1", i + ""), Math.random() * 10.));
                matrix.add(new Pair<Pair<String, String>, Object>(new Pair("meas2", i + ""), Math.random() * 10.));
                matrix.add(new Pair<Pair<String, String>, Object>(new Pair("meas3", i + ""), Math.random() * 10.));
            }

            RPlotConfiguration confBars = new RPlotConfiguration();
            Barplot bars = new Barplot("barplot", confBars, matrix, false, true, null, null);
            bars.hideXLabels();

            confBars.setLogY(false);

            confBars.setAxes(null, new Axis(Axis.SIDE.LEFT));
            confBars.setXlabel("");

            confBars.setMargins(0, 4, 4, 2);
            confBars.configureLegend("topleft");


            Rplot plot = new Rplot(confBars);

            // Only this field changes; savePlotCommandFile and destroy then use the file
            // RplotCommands in the working directory.
            plot.plotCommands = new File("RplotCommands");


            plot.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "tree." + cmd.getValue("dev")));
            // mfrow=c(2,1) stacks two panels: the barplot fills the top one, and the tree, sent
            // straight through its configurator after the margins are narrowed, fills the bottom
            // one.
            plot.session.invokeCommand("par(mfrow=c(2,1))", true, true);
            plot.plot(false);
            plot.session.invokeCommand("par(mar=c(2,4,0,2))", true, true);
            Tree.RTreeConfigurator treeConf = new Tree.RTreeConfigurator();
            plot.session.invokeCommand(treeConf.getCommand(tree, true), true, true);
            plot.endDevice();
        }

        Vector<Vector<Double>> objects = new Vector<Vector<Double>>();

        Vector<Double> a = new Vector<Double>();
        a.add(1.);
        a.add(2.);
        a.add(3.);
        objects.add(a);

        Vector<Double> b = new Vector<Double>();
        b.add(1.);
        b.add(1.);
        b.add(3.);
        objects.add(b);

        Vector<Double> c = new Vector<Double>();
        c.add(2.);
        c.add(3.);
        c.add(3.);
        objects.add(c);

        // Three getters built with the method name get and the indexes 0, 1 and 2, passed to
        // addData below to define three named data series over the same objects.
        ReflectedObject getterFirst = new ReflectedObject("get", 0);
        ReflectedObject getterSecond = new ReflectedObject("get", 1);
        ReflectedObject getterThird = new ReflectedObject("get", 2);

        if (cmd.isSet("all") || cmd.isSet("boxplot")) {
            log.info("test boxplot");

            RPlotConfiguration boxplot = new RPlotConfiguration();
            Boxplot box = new Boxplot("boxes", boxplot, objects, ObjectGetter.toVector(new String[]{"A", "B", "C"}), a, b, c);

            // Explicit y limits, so autoDetectYLimits is not run for this plot.
            boxplot.setYlimits(Pair.create(0., 5.));
            box.setColors(Color.gray, Color.green, Color.blue);

            Vector<String> legendNames = new Vector<String>();
            legendNames.add("a");
            legendNames.add("b");
            legendNames.add("c");

            box.setLabelRotation(PlotConfiguration.LABEL_ROTATION.VERTICAL);

            // Explicit legend names and a title; addLegendToPlot then uses these names instead of
            // asking the configurators for them.
            boxplot.configureLegend("left", legendNames, "test title");
            Rplot plot = new Rplot(boxplot);

            plot.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "box." + cmd.getValue("dev")));
            plot.plot(false);
            plot.endDevice();
        }

        if (cmd.isSet("all") || cmd.isSet("hist")) {
            log.info("test hist");

            RPlotConfiguration histogram = new RPlotConfiguration();
            histogram.addData(objects, getterFirst, "hist first");
            histogram.addData(objects, getterSecond, "hist second");
            histogram.addData(objects, getterThird, "hist third");


            new BinnedHistogram("third", histogram, null, "hist second", Color.GREEN, 5, true);
            new ExplicitHistogram("first", histogram, null, "hist second", "hist first", Color.RED, Line.STYLE.POINTS, 5);
            new CumulativeHistogram("second", histogram, null, "hist second", Color.BLUE, 5, Line.STYLE.CONTINUOUS, false, false, null, null);
            new DensityHistogram("fourth", histogram, null, "hist second").setFrequency(true);

            histogram.configureLegend("topleft");
            Rplot hist = new Rplot(histogram);
            hist.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "histAll." + cmd.getValue("dev")));
            hist.plot(false);
            hist.endDevice();

            // The remaining histograms reuse one Rplot and its session, replacing config before
            // each startDevice, and each is written to its own named file.
            hist = new Rplot();
            new BinnedHistogram("binned", hist.config, null, x, Color.RED, null, null);
            hist.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "histBinned." + cmd.getValue("dev")));
            hist.plot(false);
            hist.endDevice();

            histogram = new RPlotConfiguration();
            hist.config = histogram;
            new ExplicitHistogram("explicit", histogram, null, x, y);
            hist.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "histExplicit." + cmd.getValue("dev")));
            hist.plot(false);
            hist.endDevice();

            histogram = new RPlotConfiguration();
            hist.config = histogram;
            histogram.setLogY(true);
            new CumulativeHistogram("cumulative", histogram, null, x).setPercentage(false);
            hist.startDevice(DEVICE.get(cmd.getValue("dev")), new File(cmd.getValue("outPrefix") + "histCum." + cmd.getValue("dev")));
            hist.plot(false);
            hist.endDevice();


        }
        // The explicit exit ends the program even if other threads are still running.
        System.exit(0);
    }


}
