# Helpers sourced by lmu.utils.Rplot.
# getAxesCoordinates: the plot region of the current plot in plot coordinates (my.x, my.y; values,
# also on log axes) and in device coordinates (dev.x, dev.y; device y grows downwards). It prints
# the list itself, as Rplot calls it through a sourced command file, where values do not print.
getAxesCoordinates <- function() {
	u <- par("usr")
	l <- list(my.x = if (par("xlog")) 10^u[1:2] else u[1:2],
		my.y = if (par("ylog")) 10^u[3:4] else u[3:4],
		dev.x = grconvertX(0:1, "npc", "device"),
		dev.y = grconvertY(0:1, "npc", "device"))
	print(l)
	invisible(l)
}
