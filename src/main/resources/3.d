Warning! Long-range scanners show a bigger enemy fleet on the way.
Check your defences and upgrade your best towers.
