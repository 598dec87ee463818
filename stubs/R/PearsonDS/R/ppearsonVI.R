# Stand-in for PearsonDS (not served here): the Pearson type VI distribution function.
# Type VI with shapes a, b is a beta prime distribution of (x - location)/scale with density proportional to
# y^(a-1) * (1+y)^(-a-b) (b/a * y is F(2a, 2b) distributed), so P(Y <= y) = pbeta(y/(1+y), a, b).
ppearsonVI <- function(q, a, b, location = 0, scale = 1, lower.tail = TRUE, log.p = FALSE) {
	y <- pmax((q - location) / scale, 0)
	pbeta(y / (1 + y), a, b, lower.tail = lower.tail, log.p = log.p)
}
