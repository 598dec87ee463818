# cumHist: the cumulative distribution of x as a step line: the number (or with percentage the
# fraction) of values <= x (with lessThen FALSE: >= x). A start point (startX, startY) can be put
# in front of the line.
cumHist <- function(x, col = "black", lty = 1, lwd = 1, lessThen = TRUE, percentage = TRUE, startX = NULL, startY = NULL, add = TRUE) {
	x <- sort(x[is.finite(x)])
	n <- length(x)
	y <- if (lessThen) seq_len(n) else rev(seq_len(n))
	if (percentage) y <- y / n
	if (!is.null(startX)) { x <- c(startX, x); y <- c(if (is.null(startY)) 0 else startY, y) }
	if (!add) plot(x, y, type = "n")
	lines(x, y, type = if (lessThen) "s" else "S", col = col, lty = lty, lwd = lwd)
}
