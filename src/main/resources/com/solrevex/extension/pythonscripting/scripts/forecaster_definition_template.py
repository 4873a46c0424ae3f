import numpy as np
import pandas as pd


# rm_train gets the index (DataFrame of one column), the values (the series in the first column), any extra inputs
# and the parameters (dict, with index_name and series_name), and returns the model.
def rm_train(index, values, parameters):
    x = index.iloc[:, 0].to_numpy(dtype=float)
    y = values.iloc[:, 0].to_numpy(dtype=float)
    return {'coefficients': np.polyfit(x, y, parameters['degree']), 'last': x[-1], 'step': x[-1] - x[-2]}


# rm_forecast gets the model and the number of values to forecast, and returns them as a table.
def rm_forecast(model, horizon):
    x = model['last'] + model['step'] * np.arange(1, horizon + 1)
    return pd.DataFrame({'forecast': np.polyval(model['coefficients'], x)})
