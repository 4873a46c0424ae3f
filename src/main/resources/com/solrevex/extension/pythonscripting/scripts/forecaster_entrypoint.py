

# Entry point of a forecast: inputs are the trained model and a table whose column Value holds the forecast horizon;
# rm_forecast returns a table whose first column holds the next values.
def rm_main(model, horizon):
    return rm_forecast(model, int(horizon['Value'].iloc[0]))
