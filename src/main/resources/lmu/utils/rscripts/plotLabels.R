# addLabels: writes the labels at (x, y), each on the side (below, left, above, right) with the
# fewest of the other points (xo, yo) near it.
addLabels <- function(xo, yo, x, y, labels) {
	u <- par("usr")
	dx <- (u[2] - u[1]) / 20
	dy <- (u[4] - u[3]) / 20
	for (i in seq_along(x)) {
		n <- sapply(1:4, function(p) {
			cx <- x[i] + c(0, -dx, 0, dx)[p]
			cy <- y[i] + c(-dy, 0, dy, 0)[p]
			sum(abs(xo - cx) < dx & abs(yo - cy) < dy)
		})
		text(x[i], y[i], labels[i], pos = which.min(n), cex = 0.8)
	}
}
