# barplot with the options of lmu.utils.plotting.Barplot: log = TRUE means a log y axis, noAxes
# suppresses the axes, barwidth gives the widths of the bars.
barplot <- function(height, ..., log = FALSE, noAxes = FALSE, barwidth = 1) {
	graphics::barplot(height, ..., log = if (isTRUE(log)) "y" else if (is.character(log)) log else "",
		axes = !noAxes, width = barwidth)
}
