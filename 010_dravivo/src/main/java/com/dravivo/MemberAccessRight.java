package com.dravivo; public class MemberAccessRight {}
