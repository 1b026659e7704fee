package com.soldevia.callerid
