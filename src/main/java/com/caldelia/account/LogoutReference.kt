package com.caldelia.account
