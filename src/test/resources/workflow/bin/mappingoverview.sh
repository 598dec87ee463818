#!/bin/bash
# test stand-in of the mapping overview: mappingoverview.sh -overview table -od dir copies the table to
# dir/mappinginfos.tsv and writes it as html to dir/index.html and dir/allcomp.html
. "$(dirname "$0")/common.sh"
mkdir -p "${o[od]}" && cp "${o[overview]}" "${o[od]}/mappinginfos.tsv" || exit 1
awk -F'\t' 'BEGIN { print "<table>" } { gsub(/\t/, "</td><td>"); printf "<tr><td>%s</td></tr>\n", $0 } END { print "</table>" }' \
	"${o[overview]}" | tee "${o[od]}/index.html" >"${o[od]}/allcomp.html"
