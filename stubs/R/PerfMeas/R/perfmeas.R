# Stand-in for PerfMeas (not served here): precision and recall at each rank of the scores (highest first),
# and the area under the precision/recall curve (trapezoids over recall between the points that
# precision.at.all.recall.levels returns, and nothing before the first of them),
# one named value per list element, so R prints the values alone on the last line.
precision.at.all.recall.levels <- function(scores, labels) {
	o <- order(scores, decreasing = TRUE)
	tp <- cumsum(labels[o] > 0)
	list(precision = tp / seq_along(tp), recall = tp / max(1, sum(labels > 0)))
}

AUPRC <- function(z, comp.precision = TRUE) {
	if (is.null(names(z))) names(z) <- seq_along(z)
	sapply(z, function(pr) {
		r <- pr$recall
		p <- pr$precision
		sum(diff(r) * (p[-1] + p[-length(p)]) / 2)
	})
}
