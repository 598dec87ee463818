#!/bin/bash
# overview script of the SLURM executor (SlurmManager.loadInfos): slurm_overview.sh <file> <cluster>
# writes the queue listing of this user on that cluster to the file (JOBID USER NAME ST TIME PRIORITY QOS_NAME NODES)
squeue -M "$2" -u "$(id -un)" -o "%.18i %.9u %.30j %.2t %.10M %.10Q %.10q %.6D" >"$1"
